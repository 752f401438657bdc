package com._1c.installer.sign;

import com.google.common.base.Preconditions;

import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.annotation.Nonnull;

/**
 * Residents  informations about a {@link java.security.cert.X509Certificate}.
 *
 * @see FileSignatureStatus
 */
public final class CertificateDescr
{
    /**
     * The wrapped certificate is never null; the constructor rejects null, so getters can
     * dereference it without checks.
     */
    private final X509Certificate certificate;
    /**
     * Set by the caller, not computed here; the validator sets it only when the certificate has a
     * keystore alias and the chain up to it is unbroken.
     */
    private final boolean knownTrustedAuthorityCert;

    /**
     * Creates a <tt>CertificateDescr</tt> holder.
     *
     * @param certificate X.509 certificate, must not be null
     * @param knownTrustedAuthorityCert
     *            <tt>true</tt>, when <tt>certificate</tt> has found in a CA certificates keystore
     */
    public CertificateDescr(X509Certificate certificate, boolean knownTrustedAuthorityCert)
    {
        // Preconditions.checkArgument throws IllegalArgumentException, so a null certificate fails
        // at construction rather than later in a getter.
        Preconditions.checkArgument(certificate != null, "certificate must not be null");
        this.certificate = certificate;
        this.knownTrustedAuthorityCert = knownTrustedAuthorityCert;
    }

    /**
     * A public key certificate.
     *
     * @return certificate
     */
    @Nonnull
    public X509Certificate getCertificate()
    {
        return certificate;
    }

    /**
     * Value of subject's DN {@link X509Certificate#getSubjectDN() field}.
     *
     * @return certificate subject DN field. Never null.
     */
    @Nonnull
    public String getSubject()
    {
        return certificate.getSubjectDN().getName();
    }

    /**
     * Value of certificate's {@link X509Certificate#getNotAfter() "notAfter"} field.
     *
     * @return field value. Never null.
     */
    @Nonnull
    public Date getNotAfter()
    {
        return certificate.getNotAfter();
    }

    /**
     * Value of certificate's {@link X509Certificate#getNotBefore() NotBefore} field.
     *
     * @return field value. Never null.
     */
    @Nonnull
    public Date getNotBefore()
    {
        return certificate.getNotBefore();
    }

    /**
     * Whenever certificate included into trusted authorities certificates list.
     *
     * @return true when certificate is a known CA certificate
     */
    public boolean isKnownTrustedAuthorityCert()
    {
        return knownTrustedAuthorityCert;
    }

    /**
     * Only whether current date between NotBefore and NotAfter certificate fields.
     *
     * @return <tt>true</tt> when certificate is ok for now
     */
    public boolean isActual()
    {
        try
        {
            // checkValidity compares against the current clock, so the result can change between
            // calls for the same object.
            certificate.checkValidity();
            return true;
        }
        catch (CertificateExpiredException | CertificateNotYetValidException e)
        {
            // Only the two validity-period exceptions are caught; this reports dates alone and
            // says nothing about trust or signature correctness.
            return false;
        }
    }

    @Override
    public String toString()
    {
        return "CertificateDescr{certificate=" + certificate + ", knownTrustedAuthorityCert=" +
                knownTrustedAuthorityCert + '}';
    }
}
