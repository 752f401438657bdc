package com._1c.installer.sign;

import java.util.jar.JarFile;

import javax.annotation.Nonnull;

/**
 * Verificator of signatures for jar files. Provides a function for retrieve a result of jar-file signature verification.
 *
 * <p>
 * Two checks performs to ensure the jar file signature integrity.
 * </p>
 *
 * <ol>
 * <li>
 * Files membership check ensures that all entries declared in signed package manifest actually exist in current jar
 * file and there are no any other files. This check <b>also ignores</b> everything that entry is directory or lying in
 * "<tt>META-INF/</tt>" path (ignoring file paths case sensitive).
 * </li>
 * <li>
 * Content integrity check reads the manifest entry and the other entries and discovers {@link SecurityException} exceptions
 * failed during content digest comparison. Exception in this case means that fresh calculated hash on file's content
 * does not equals declared hash, so file has changed after signing.
 * </li>
 * </ol>
 *
 * <p>
 * Methods of this interface raise a {@link SignatureCheckException} when a check fails, or when a file is signed with
 * multiple signers or with a certificate other than X.509.
 * </p>
 *
 * @see FileSignatureStatus
 */
public interface IJarSignaturesValidator
{
    /**
     * Checks the jar file signature and returns status.
     *
     * @param jf opened jar file, must not be null.
     * @return file signature status. Never null.
     * @throws SignatureCheckException when file signature failed verification.
     * @throws InterruptedException when the check has been interrupted.
     */
    @Nonnull
    FileSignatureStatus getManifestStatus(JarFile jf) throws InterruptedException;

}
