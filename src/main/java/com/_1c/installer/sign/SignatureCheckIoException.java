/*
 * Signals an I/O failure while reading the manifest or an entry of the checked jar, carrying the
 * jar path.
 */
package com._1c.installer.sign;

/**
 * IO related exception.
 *
 * @see IJarSignaturesValidator
 */
public class SignatureCheckIoException extends SignatureCheckException
{
    public SignatureCheckIoException(String file, String message)
    {
        super(file, message);
    }

    public SignatureCheckIoException(String file, String message, Throwable cause)
    {
        super(file, message, cause);
    }
}
