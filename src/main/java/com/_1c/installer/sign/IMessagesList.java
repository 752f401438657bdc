/*
 * Declares the localizable texts for signature checks, used to build exception messages and the
 * warning text of FileSignatureStatus. Each method's DefaultString holds the default wording,
 * whose numbered placeholders take the method's arguments by position. For example, {0} in
 * entryIsNotSigned is the file name.
 */
package com._1c.installer.sign;

import com.e1c.g5.i18n.DefaultString;
import com.e1c.g5.i18n.Localizable;
import com.e1c.g5.i18n.LocalizableFactory;

@Localizable
interface IMessagesList
{
    /**
     * Shared implementation obtained from LocalizableFactory; FileSignatureStatus and
     * JarSignaturesValidator both go through it.
     */
    IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);

    @DefaultString("{0} is not signed.")
    String entryIsNotSigned(String file);

    @DefaultString("Cannot get aliases from KeyStore")
    String cannotGetAliasesFromKeyStore();

    @DefaultString("Cannot open a KeyStore")
    String cannotOpenKeyStore();

    @DefaultString("Cannot open a KeyStore using provider {0}.")
    String cannotOpenKeyStoreUsingProvider(String provider);

    @DefaultString("Cannot load KeyStore")
    String cannotLoadKeyStore();

    @DefaultString("Cannot read archive entry {0}.")
    String cannotReadEntry(String file);

    @DefaultString("Entry content changed.")
    String entryContentChanged();

    /**
     * count is the size of the set of names found in the jar but absent from the manifest.
     */
    @DefaultString("The archive is corrupted: {0} excess entries.")
    String excessEntries(int count);

    /**
     * count is the size of the set of names declared in the manifest but absent from the jar.
     */
    @DefaultString("The archive is corrupted: missing {0} entries.")
    String missingEntries(int count);

    @DefaultString("Archive contents and manifest certificates check has been interrupted.")
    String manifestStatusInterruption();

    @DefaultString(
        "File \"{0}\" is signed but certification path do not leads to any trusted authority. Certification path: {1}"
    )
    String noTrustedAuthority(String file, String certPath);

    @DefaultString("File \"{0}\" is signed with multiple signers.")
    String multipleSignaturesFound(String file);

    @DefaultString("File \"{0}\" must be signed with X.509 certificate.")
    String unsupportedCertificate(String file);
}
