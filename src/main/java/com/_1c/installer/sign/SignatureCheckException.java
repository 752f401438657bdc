package com._1c.installer.sign;

/**
 * Base class for signature check exceptions.
 *
 * @see IJarSignaturesValidator
 */
public class SignatureCheckException extends RuntimeException
{
    /**
     * Path of the jar being checked, kept so callers can report which file failed.
     */
    private final String file;

    /**
     * Creates a signature check related exception.
     *
     * @param file jar file path
     * @param message a readable message describing an exception
     */
    public SignatureCheckException(String file, String message)
    {
        super(message);
        this.file = file;
    }

    /**
     * Creates a signature check exception.
     *
     * @param file jar file path
     * @param message a readable message describing an exception
     * @param cause a cause of an exception
     */
    public SignatureCheckException(String file, String message, Throwable cause)
    {
        super(message, cause);
        this.file = file;
    }

    /**
     * Jar file path being checked when an exception occurred.
     *
     * @return jar file path
     */
    public String getFile()
    {
        return file;
    }

    @Override
    public String toString()
    {
        // Subclasses inherit this format, so their class name does not appear in the text.
        final StringBuilder sb = new StringBuilder("SignatureCheckException [");
        sb.append("file=[").append(file).append(']');
        sb.append(", message=[").append(getMessage()).append(']');
        sb.append(']');
        return sb.toString();
    }
}
