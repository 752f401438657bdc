package com._1c.installer.sign;

/**
 * Exception reports about an environment non-conformities.
 *
 * @see IJarSignaturesValidator
 */
public class SignatureEnvException extends RuntimeException
{
    /**
     * Not a SignatureCheckException: it reports keystore problems, not a problem with a given
     * file.
     */
    public SignatureEnvException(String message)
    {
        super(message);
    }

    public SignatureEnvException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
