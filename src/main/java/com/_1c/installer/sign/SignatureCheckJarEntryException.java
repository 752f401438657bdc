package com._1c.installer.sign;

/**
 * Jar entry specific exception.
 *
 * @see IJarSignaturesValidator
 */
public class SignatureCheckJarEntryException extends SignatureCheckException
{
    /**
     * Path of the entry whose content failed its digest check.
     */
    private String entryPath;

    public SignatureCheckJarEntryException(String jarFile, String entryPath, String message, SecurityException cause)
    {
        super(jarFile, message, cause);
        this.entryPath = entryPath;
    }

    /**
     * Jar entry path for an exception described in current object.
     *
     * @return entry path
     */
    public String getEntryPath()
    {
        return entryPath;
    }
}
