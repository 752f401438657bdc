package com._1c.installer.sign;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.StringJoiner;

import javax.annotation.Nonnull;

/**
 * Residents a status of a file signature status.
 *
 * <p>
 * When file (entry) is not signed, status is {@link #isSigned()} is false and {@link #getCerts()} is empty. Otherwise:
 * </p>
 *
 * <ul>
 * <li>
 * {@link FileSignatureStatus#getSignerSubject()} will return the signer's certificate subject field;
 * </li>
 * <li>
 * {@link FileSignatureStatus#isCertPathLeadsToTrustedAuthorityCert()} will return <tt>true</tt> when signer's
 * certificate path leads to some known trusted authority certificate (typically a CA);
 * </li>
 * <li>
 * {@link FileSignatureStatus#getCerts()} will return a list of certificates of the signer's certification path,
 * starting with the signer's certificate.
 * </li>
 * <li>
 * {@link FileSignatureStatus#hasSignatureWarning()} determines whether receiver discovered a warning condition. This
 * condition is true when file is not signed <b>or</b> signature chain does not leads to trusted authority certificate.
 * </li>
 * </ul>
 */
public final class FileSignatureStatus
{
    private final String file;
    private final boolean certPathLeadsToTrustedAuthorityCert;
    private final List<CertificateDescr> certs;
    private final boolean signed;

    /**
     * Creates status holder for a signed entry.
     *
     * @param file entry path inside a jar file. Must not be null or not empty.
     * @param certs X.509 certificates list of signer. Must not be null or not empty.
     */
    public FileSignatureStatus(String file, List<CertificateDescr> certs)
    {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(file), "file must not be null or empty");
        Preconditions.checkArgument(certs != null, "certs must not be null");
        Preconditions.checkArgument(!certs.isEmpty(), "certs must not be empty");
        this.file = file;
        // One trusted certificate anywhere in the list is enough to mark the whole path as
        // trusted; the validator only flags a certificate when every link before it chains
        // correctly.
        certPathLeadsToTrustedAuthorityCert = certs.stream().anyMatch(CertificateDescr::isKnownTrustedAuthorityCert);
        // Copied into an immutable list so later changes to the caller's list cannot alter this
        // status, and getCerts can return it directly.
        this.certs = ImmutableList.copyOf(certs);
        // The signed state is fixed by which constructor was used; this one requires a non-empty
        // certificate list.
        signed = true;
    }

    /**
     * Creates status for an entry that <b>does not have</b> a valid signature.
     *
     * @param file entry path inside a jar file. Must not be null or not empty.
     */
    public FileSignatureStatus(String file)
    {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(file), "file must not be null or empty");
        this.file = file;
        certPathLeadsToTrustedAuthorityCert = false;
        // Empty list keeps the rule that getCerts never returns null and is empty exactly when the
        // entry is unsigned.
        certs = Collections.emptyList();
        signed  = false;
    }

    /**
     * Whenever entry is signed.
     *
     * @return true for a signed entry
     */
    public boolean isSigned()
    {
        return signed;
    }

    /**
     * Returns receiver's file path.
     *
     * @return Entry path inside checked archive. Never null or empty.
     */
    @Nonnull
    public String getFile()
    {
        return file;
    }

    /**
     * Whenever entry is signed and signature chain leads to some known trusted CA.
     *
     * @return boolean flag
     */
    public boolean isCertPathLeadsToTrustedAuthorityCert()
    {
        return certPathLeadsToTrustedAuthorityCert;
    }

    /**
     * Returns the certificates of a signer's certification path, starting with the certificate of a signer.
     *
     * @return The certificate of a signer. Never null. Empty when entry is not signed.
     */
    @Nonnull
    public List<CertificateDescr> getCerts()
    {
        return certs;
    }

    /**
     * Determines whether receiver discovered a warning condition.
     *
     * @return <tt>true</tt> then entry has a warning, <tt>false</tt> otherwise. Value is <tt>true</tt> when entry is
     *         not signed or when signature chain does not leads to trusted authority certificate.
     */
    public boolean hasSignatureWarning()
    {
        // An unsigned entry always warns, since its trust flag is false as well.
        return !signed || !certPathLeadsToTrustedAuthorityCert;
    }

    /**
     * Returns human readable description of a {@link #hasSignatureWarning() warning condition},
     *
     * @return description of a warning condition. Empty when {@link #hasSignatureWarning() hasSignatureWarning()} is
     *         <tt>false</tt>.
     */
    @Nonnull
    public Optional<String> getSignatureWarningDescription()
    {
        // The unsigned case is checked first so an unsigned entry gets the "not signed" message
        // rather than the trust message.
        if (!signed)
        {
            return Optional.of(IMessagesList.Messages.entryIsNotSigned(file));
        }
        if (!certPathLeadsToTrustedAuthorityCert)
        {
            return Optional.of(IMessagesList.Messages.noTrustedAuthority(file, dumpCertPath()));
        }
        return Optional.empty();
    }

    /**
     * Entry's signer certificate information.
     *
     * @return signer's certificate subject or empty string when entry is not signed.
     * @see java.security.cert.X509Certificate#getSubjectDN()
     */
    @Nonnull
    public String getSignerSubject()
    {
        // The first certificate is the signer's; an unsigned entry yields an empty string instead
        // of failing on get(0).
        return certs.isEmpty() ? "" : certs.get(0).getSubject();
    }

    private String dumpCertPath()
    {
        StringJoiner j = new StringJoiner(";", "[", "]");
        // Each certificate prints as subject plus its validity dates, for example "[CN=A [d1;
        // d2];CN=B [d3; d4]]".
        certs.forEach(cd -> j.add(cd.getSubject() + " [" + cd.getNotBefore() + "; " + cd.getNotAfter() + "]"));
        return j.toString();
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder("FileSignatureStatus [");
        sb.append("file=[").append(file).append(']');
        sb.append(", signed=[").append(signed).append(']');
        // Trust and certificates are only printed for signed entries, where they carry meaning.
        if (signed)
        {
            sb.append(", certPathLeadsToTrustedAuthorityCert=[").append(certPathLeadsToTrustedAuthorityCert).append(']');
            sb.append(", certs=[").append(certs).append(']');
        }
        sb.append(']');
        return sb.toString();
    }
}
