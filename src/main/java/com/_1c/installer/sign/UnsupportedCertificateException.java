package com._1c.installer.sign;

/**
 * Jar file entry have signed with a certificate other than X.509.
 */
public final class UnsupportedCertificateException extends SignatureCheckException
{
    /**
     * Thrown when the signer's certificate type is not X.509.
     */
    public UnsupportedCertificateException(String jarFile, String message)
    {
        super(jarFile, message);
    }

    public UnsupportedCertificateException(String jarFile, String message, Throwable cause)
    {
        super(jarFile, message, cause);
    }
}
