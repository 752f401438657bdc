/*
 * Checks a jar's signature and reports it as a FileSignatureStatus, judging trust against a CA
 * keystore. getManifestStatus treats a jar with no manifest, or no per-entry manifest sections, as
 * unsigned. Otherwise it compares the manifest section names with the jar's file entries, then
 * reads the manifest entry to obtain its code signers. It rejects several signers or a non-X.509
 * signer, and reads every file entry outside META-INF to confirm each carries that signer.
 * initialize must run before any check; it loads the keystore that generateStatusReport consults
 * through an alias cache shared across calls.
 */
package com._1c.installer.sign;

import com._1c.chassis.gears.env.IEnvironment;
import com._1c.chassis.gears.env.OsType;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.AccessController;
import java.security.CodeSigner;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class JarSignaturesValidator implements IJarSignaturesValidator
{
    private static final Logger LOGGER = LoggerFactory.getLogger(JarSignaturesValidator.class);
    /**
     * Type name compared with the signer certificate's getType(); any other type raises
     * UnsupportedCertificateException.
     */
    private static final String X_509_CERTIFICATE = "X.509";

    private final IEnvironment env;
    /**
     * Maps certificates already found in the keystore to their alias; misses are not stored, so an
     * unknown certificate is looked up in the keystore again on every call.
     */
    private final Map<Certificate, String> knownCertificatesAliases = new HashMap<>(100);
    /**
     * Stays null until initialize runs; getManifestStatus refuses to work while it is null.
     */
    private KeyStore keyStore;

    JarSignaturesValidator(IEnvironment env)
    {
        Preconditions.checkArgument(env != null, "env must not be null");
        this.env = env;
    }

    /**
     * Loads the keystore on the first call only; later calls keep the store already loaded.
     */
    void initialize() throws InterruptedException
    {
        if (keyStore == null)
        {
            keyStore = getCaCertsKeyStore();
        }
    }

    @Override
    @Nonnull
    public FileSignatureStatus getManifestStatus(JarFile jf) throws InterruptedException
    {
        Preconditions.checkArgument(jf != null, "jf must not be null");
        Preconditions.checkState(keyStore != null, "JarSignaturesValidator is not opened");

        String filename = jf.getName();

        // 0. Test for Manifest. If there is no manifest in jar file, or it has no entries, then the file has no
        // signers.
        Manifest manifest;
        try
        {
            manifest = jf.getManifest();
        }
        catch (IOException e)
        {
            // A manifest that cannot be read is an error, not an unsigned result.
            throw new SignatureCheckIoException(filename,
                    IMessagesList.Messages.cannotReadEntry(JarFile.MANIFEST_NAME), e);
        }
        if (manifest == null)
        {
            return new FileSignatureStatus(filename);
        }
        Map<String, Attributes> entries = manifest.getEntries();
        // A manifest with only main attributes declares no per-file digests, so there is nothing
        // signed to check.
        if (entries.isEmpty())
        {
            return new FileSignatureStatus(filename);
        }

        // 1. Test files membership: all files in a jar file are declared in manifest (the manifest file itself is
        // excluded), and if all available entries is not directory and not lying in META-INF path.
        checkFilesMembership(jf, entries);

        // 2. Test entry's content integrity. When entry content has changed after signing, then entry loading will
        // fail with exception.
        throwIfInterrupted(IMessagesList.Messages.manifestStatusInterruption());
        // Reading the manifest entry to the end lets JarFile verify it and fill in its code
        // signers; JarEntry.getCodeSigners returns null until the entry's stream has been read
        // completely.
        final JarEntry entry = (JarEntry) jf.getEntry(JarFile.MANIFEST_NAME);
        loadEntryIgnoringContent(jf, entry);
        // now "entry" contains a signers
        final CodeSigner[] signers = entry.getCodeSigners();
        if (signers != null && signers.length != 0)
        {
            if (signers.length > 1)
            {
                throw new MultipleSignersException(filename, IMessagesList.Messages.multipleSignaturesFound(filename));
            }
            // The signer's certification path starts with the signer's own certificate, so only
            // index 0 is type-checked; the unchecked cast in generateStatusReportWithCast relies
            // on this check.
            final List<? extends Certificate> certificates = signers[0].getSignerCertPath().getCertificates();
            if (!certificates.get(0).getType().equals(X_509_CERTIFICATE))
            {
                throw new UnsupportedCertificateException(filename,
                        IMessagesList.Messages.unsupportedCertificate(filename));
            }
            // A single file entry lacking this signer makes the whole result unsigned rather than
            // an error; tampered entry content still throws from inside the check.
            if (!isEveryEntrySignedBy(jf, signers[0]))
            {
                return new FileSignatureStatus(filename);
            }
            return generateStatusReportWithCast(filename, certificates);
        }
        else
        {
            return new FileSignatureStatus(filename);
        }
    }

    @SuppressWarnings ("unchecked")
    @Nonnull
    private FileSignatureStatus generateStatusReportWithCast(String file, List<? extends Certificate> certs)
    {
        // the signer's certificate type has been checked to be X.509
        return generateStatusReport(file, (List<X509Certificate>) certs);
    }

    @Nonnull
    private FileSignatureStatus generateStatusReport(
            String file,
            List<X509Certificate> certs)
    {
        final List<CertificateDescr> certDescrs = new ArrayList<>();
        // chained turns false at the first broken link and stays false, so no certificate after a
        // break can count as a trusted authority.
        boolean chained = true;
        for (int i = 0; i < certs.size(); i++)
        {
            final X509Certificate c = certs.get(i);
            final String alias = getAliasFromKeyStore(c);
            if (i > 0)
            {
                // A certificate after the signer's keeps the chain only if it is in the keystore
                // or is a CA (getBasicConstraints is -1 for a non-CA), and it verifies as issuer
                // of the previous one. Example: signer, intermediate CA, root held in the
                // keystore, each issuing the one before, give flags false, false, true, so the
                // status reports a path to a trusted authority.
                chained = chained
                        && (alias != null || c.getBasicConstraints() >= 0)
                        && isIssuedBy(certs.get(i - 1), c);
            }
            // The signer's own certificate at index 0 is marked trusted only when the keystore
            // holds it.
            final boolean knownTrustedAuthorityCert = chained && alias != null;
            certDescrs.add(new CertificateDescr(c, knownTrustedAuthorityCert));
        }
        return new FileSignatureStatus(file, certDescrs);
    }

    @Nullable
    private String getAliasFromKeyStore(X509Certificate c)
    {
        String alias = knownCertificatesAliases.get(c);
        if (alias == null)
        {
            try
            {
                // getCertificateAlias returns null when no keystore entry holds this certificate;
                // a KeyStoreException, raised for example by an unloaded store, becomes
                // SignatureEnvException.
                alias = keyStore.getCertificateAlias(c);
            }
            catch (KeyStoreException kse)
            {
                throw new SignatureEnvException(IMessagesList.Messages.cannotGetAliasesFromKeyStore(), kse);
            }
            if (alias != null)
            {
                // no caching if store doesn't has this certificate
                knownCertificatesAliases.put(c, alias);
            }
        }
        return alias;
    }

    @Nonnull
    private KeyStore getCaCertsKeyStore()
    {
        final Map<String, String> params = new HashMap<>();
        // System properties are read inside a privileged block, so under a security manager the
        // check uses this code's own permissions.
        AccessController.doPrivileged(
            (PrivilegedAction<Void>) () ->
            {
                params.put("trustStore", System.getProperty("javax.net.ssl.trustStore"));
                params.put("javaHome", System.getProperty("java.home"));
                params.put("trustStoreType", System.getProperty("javax.net.ssl.trustStoreType"));
                params.put("trustStoreProvider", System.getProperty("javax.net.ssl.trustStoreProvider"));
                params.put("trustStorePasswd", System.getProperty("javax.net.ssl.trustStorePassword"));
                return null; // nothing to return
            }
        );

        // The Windows root store is tried only when none of the trust store, type, provider or
        // password properties is set; java.home is not part of that test.
        if (!isStoreParamsSetExplicitly(params))
        {
            final KeyStore ks = openWindowsKeyStore();
            if (ks != null)
            {
                return ks;
            }
        }

        // read java.home trusted certificates if system props say to
        FileInputStream is = null;
        KeyStore ret;
        try
        {
            // Try to open jssecacerts or cacerts
            String trustStore = params.get("trustStore");
            // With NONE the stream stays null, which later loads an empty keystore.
            if (!"NONE".equals(trustStore))
            {
                File storeFile;
                if (trustStore != null)
                {
                    storeFile = new File(trustStore);
                    is = getFileInputStream(storeFile);
                }
                else
                {
                    final String javaHome = params.get("javaHome");
                    final String s = File.separator;
                    // Without an explicit path, jssecacerts under java.home/lib/security is
                    // preferred and cacerts is the fallback.
                    storeFile = new File(javaHome + s + "lib" + s + "security" + s + "jssecacerts");
                    is = getFileInputStream(storeFile);
                    if (is == null)
                    {
                        storeFile = new File(javaHome + s + "lib" + s + "security" + s + "cacerts");
                        is = getFileInputStream(storeFile);
                    }
                }
                if (is != null)
                {
                    trustStore = storeFile.getPath();
                }
                else
                {
                    // This text only labels the log lines; a null stream still loads an empty
                    // keystore.
                    trustStore = "No File Available, using empty keystore.";
                }
            }

            String type = params.get("trustStoreType");
            // Example: a default type of jks becomes JKS.
            type = (type != null) ? type : niceStoreTypeName(KeyStore.getDefaultType());
            String provider = params.get("trustStoreProvider");
            provider = (provider != null) ? provider : "";
            String passwordStr = params.get("trustStorePasswd");
            passwordStr = (passwordStr != null) ? passwordStr : "";

            LOGGER.debug("Opening trust store {}, type={}, provider={}", trustStore, type, provider);

            ret = openKeyStore(is, provider, type, passwordStr);

            LOGGER.debug("Trust store {} opened type={}, provider={}", trustStore, type, provider);
        }
        finally
        {
            // The stream is closed whether or not loading succeeded; a close failure is only
            // logged.
            if (is != null)
            {
                try
                {
                    is.close();
                }
                catch (IOException e)
                {
                    LOGGER.debug("Cannot close stream", e);
                }
            }
        }

        return ret;
    }

    private KeyStore openKeyStore(@Nullable FileInputStream is, String provider, String type, String passwordStr)
    {
        KeyStore ret;
        try
        {
            // An empty provider string lets KeyStore pick the first installed provider that
            // supports the type.
            if (provider.length() == 0)
            {
                ret = KeyStore.getInstance(type);
            }
            else
            {
                ret = KeyStore.getInstance(type, provider);
            }
        }
        catch (KeyStoreException e)
        {
            throw new SignatureEnvException(IMessagesList.Messages.cannotOpenKeyStore(), e);
        }
        catch (NoSuchProviderException e)
        {
            throw new SignatureEnvException(IMessagesList.Messages.cannotOpenKeyStoreUsingProvider(provider), e);
        }

        char[] password = null;
        // An empty password string is passed to load as null.
        if (passwordStr.length() != 0)
        {
            password = passwordStr.toCharArray();
        }

        try
        {
            // load with a null stream creates an empty keystore rather than failing.
            ret.load(is, password);
            return ret;
        }
        catch (NoSuchAlgorithmException | CertificateException | IOException e)
        {
            throw new SignatureEnvException(IMessagesList.Messages.cannotLoadKeyStore(), e);
        }
    }

    /**
     * Returns Windows-ROOT key store.
     *
     * @return keystore containing the Windows root CAs or null.
     */
    @Nullable
    private KeyStore openWindowsKeyStore()
    {
        // Only on Windows; elsewhere, and on any failure here, null sends the caller to the
        // file-based store.
        if (env.getOsType() == OsType.WINDOWS)
        {
            try
            {
                LOGGER.debug("Opening trust store NONE, type=Windows-ROOT, provider=SunMSCAPI");

                final KeyStore ks = KeyStore.getInstance("Windows-ROOT", "SunMSCAPI");
                // Windows-ROOT reads the system's root certificates, so no stream or password is
                // needed.
                ks.load(null);

                LOGGER.debug("Trust store opened, type=Windows-ROOT, provider=SunMSCAPI");
                return ks;
            }
            catch (Exception e)
            {
                LOGGER.debug("Cannot open Windows-ROOT KeyStore using SunMSCAPI provider", e);
                return null;
            }
        }
        return null;
    }

    /**
     * Read a jar file entry and ignores all read bytes.
     *
     * @throws SignatureCheckJarEntryException when entry has some content integrity problems.
     * @throws SignatureCheckIoException when has an IO exception.
     */
    private void loadEntryIgnoringContent(JarFile jf, JarEntry entry)
    {
        // Reading to the end is what makes JarFile compare the entry's digest with the manifest. A
        // mismatch surfaces as SecurityException during reading and is mapped to
        // SignatureCheckJarEntryException.
        try (InputStream is = jf.getInputStream(entry))
        {
            // The bytes are discarded; 8192 is only the chunk size.
            final byte[] buffer = new byte[8192];
            while (is.read(buffer, 0, buffer.length) != -1 /*NOPMD*/)
            {
                // loading with "dev/null" output
            }
        }
        catch (IOException e)
        {
            throw new SignatureCheckIoException(jf.getName(), IMessagesList.Messages.cannotReadEntry(entry.getName()),
                    e);
        }
        catch (SecurityException e)
        {
            throw new SignatureCheckJarEntryException(
                    jf.getName(),
                    entry.getName(),
                    IMessagesList.Messages.entryContentChanged(),
                    e);
        }
    }

    private void checkFilesMembership(JarFile jf, Map<String, Attributes> entries) throws InterruptedException
    {
        // Expected names are the manifest's per-entry section names; actual names are the jar's
        // non-directory entries outside META-INF.
        final Set<String> expected = entries.keySet();

        final Set<String> actual = new HashSet<>();
        for (final Enumeration<JarEntry> i = jf.entries(); i.hasMoreElements();)
        {
            throwIfInterrupted(IMessagesList.Messages.manifestStatusInterruption());
            final JarEntry je = i.nextElement();
            final String name = je.getName();
            final boolean isDir = je.isDirectory();
            // Backslashes become slashes before the case-sensitive META-INF/ prefix test, so
            // META-INF\x is skipped too but meta-inf/x is counted.
            final boolean isMetaInf = name.replaceAll("\\\\", "/").startsWith("META-INF/");
            if (!isDir && !isMetaInf)
            {
                actual.add(name);
            }
        }

        Set<String> difference = new HashSet<>();
        // Missing names are reported first, and excess names are examined only when nothing is
        // missing. Example: the manifest lists a.class and b.class and the jar holds a.class and
        // c.txt, so the exception names b.class as missing and c.txt is not reported.
        difference.addAll(Sets.difference(expected, actual));
        if (!difference.isEmpty())
        {
            throw new SignatureEntriesMembershipException(
                    jf.getName(),
                    IMessagesList.Messages.missingEntries(difference.size()),
                    difference,
                    null);
        }

        // difference is still empty at this point, so it receives only the excess names.
        difference.addAll(Sets.difference(actual, expected));
        if (!difference.isEmpty())
        {
            throw new SignatureEntriesMembershipException(
                    jf.getName(),
                    IMessagesList.Messages.excessEntries(difference.size()),
                    null,
                    difference);
        }
    }

    private boolean isEveryEntrySignedBy(JarFile jf, CodeSigner signer) throws InterruptedException
    {
        for (final Enumeration<JarEntry> i = jf.entries(); i.hasMoreElements();)
        {
            throwIfInterrupted(IMessagesList.Messages.manifestStatusInterruption());
            final JarEntry je = i.nextElement();
            if (je.isDirectory() || je.getName().replaceAll("\\\\", "/").startsWith("META-INF/"))
            {
                continue;
            }
            // Reading each entry fully verifies its digest and makes getCodeSigners available;
            // tampered content throws instead of returning false.
            loadEntryIgnoringContent(jf, je);
            final CodeSigner[] entrySigners = je.getCodeSigners();
            // contains relies on CodeSigner.equals; a null array means the entry carries no signer
            // at all.
            if (entrySigners == null || !Arrays.asList(entrySigners).contains(signer))
            {
                return false;
            }
        }
        return true;
    }

    private static boolean isIssuedBy(X509Certificate cert, X509Certificate issuer)
    {
        // Names are compared first; only a matching issuer name goes on to signature verification.
        if (!cert.getIssuerX500Principal().equals(issuer.getSubjectX500Principal()))
        {
            return false;
        }
        try
        {
            // Any verification failure, such as a wrong key or an unsupported algorithm, counts as
            // not issued.
            cert.verify(issuer.getPublicKey());
            return true;
        }
        catch (GeneralSecurityException e)
        {
            return false;
        }
    }

    private void throwIfInterrupted(String message) throws InterruptedException
    {
        // Thread.interrupted clears the flag, so after this throws the thread is no longer marked
        // interrupted unless a caller restores it.
        if (Thread.interrupted()) // also clears status
        {
            throw new InterruptedException(message);
        }
    }

    /**
     * Example: windows-root becomes Windows-ROOT and pkcs12 becomes PKCS12.
     */
    private static String niceStoreTypeName(String storetype)
    {
        if (storetype.equalsIgnoreCase("Windows-MY"))
        {
            return "Windows-MY";
        }
        if (storetype.equalsIgnoreCase("Windows-ROOT"))
        {
            return "Windows-ROOT";
        }
        return storetype.toUpperCase();
    }

    private static boolean isStoreParamsSetExplicitly(Map<String, String> params)
    {
        return params.get("trustStore") != null
                || params.get("trustStoreType") != null
                || params.get("trustStoreProvider") != null
                || params.get("trustStorePasswd") != null;
    }

    @Nullable
    private static FileInputStream getFileInputStream(final File file)
    {
        try
        {
            // FileNotFoundException is handled inside the action, so a missing file returns null
            // directly; other checked failures arrive as PrivilegedActionException and are logged.
            return AccessController.doPrivileged((PrivilegedExceptionAction<FileInputStream>) () ->
                {
                    try
                    {
                        return new FileInputStream(file);
                    }
                    catch (FileNotFoundException fnfe)
                    {
                        return null;
                    }
                });
        }
        catch (PrivilegedActionException e)
        {
            Throwable cause = e.getCause();
            if (cause != null)
            {
                LOGGER.debug("Cannot open {}", file, cause);
            }
            else
            {
                LOGGER.debug("Cannot open {}", file);
            }
            return null;
        }
    }
}
