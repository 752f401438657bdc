package com._1c.installer.sign;

/**
 * Jar file entry have signed with multiple certificates.
 */
public final class MultipleSignersException extends SignatureCheckException
{
    /**
     * Thrown when the manifest is signed by more than one signer.
     */
    public MultipleSignersException(String jarFile, String message)
    {
        super(jarFile, message);
    }

    public MultipleSignersException(String jarFile, String message, Throwable cause)
    {
        super(jarFile, message, cause);
    }
}
