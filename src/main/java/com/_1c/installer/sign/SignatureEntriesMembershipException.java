package com._1c.installer.sign;

import java.util.Collections;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * File signature manifest properties and jar file entries membership inconsistency exception.
 */
public class SignatureEntriesMembershipException extends SignatureCheckException
{
    private final Set<String> missed;
    private final Set<String> excess;

    /**
     * Membership inconsistency exception.
     *
     * @param file jar file
     * @param message message
     * @param missed paths presents in file manifest but missed in current jar file. Could be null.
     * @param excess paths presents in jar file except META-INF and directories, but not specified in file
     * manifest. Could be null.
     */
    public SignatureEntriesMembershipException(
        String file,
        String message,
        @Nullable Set<String> missed,
        @Nullable Set<String> excess)
    {
        super(file, message);
        // Null arguments become empty sets so the getters never return null.
        this.missed = missed == null ? Collections.emptySet() : missed;
        this.excess = excess == null ? Collections.emptySet() : excess;
    }

    /**
     * Missed entries which declared in file manifest but missed in jar file. Never null.
     *
     * @return set of missed entries
     */
    @Nonnull
    public Set<String> getMissed()
    {
        // A read-only view: callers cannot change it, but changes to the passed set still show
        // through.
        return Collections.unmodifiableSet(missed);
    }

    /**
     * Excess entries which available in jar file but not declared in file's manifest. Never null.
     *
     * @return set of excess entries
     */
    @Nonnull
    public Set<String> getExcess()
    {
        return Collections.unmodifiableSet(excess);
    }
}
