/*
 * Stand-in for a missing outside package (the platform's localization API), with only the members
 * this library calls. It has no translations: every method answers its DefaultString text.
 */
package com.e1c.g5.i18n;

import java.lang.reflect.Proxy;
import java.text.MessageFormat;

/**
 * Creates implementations of {@link Localizable} interfaces.
 */
public final class LocalizableFactory
{
    private LocalizableFactory()
    {
    }

    /**
     * Creates an instance whose every method returns its {@link DefaultString} text, with {0}, {1}, ...
     * replaced by the call's arguments in order.
     *
     * @param type a {@link Localizable} interface
     * @return the messages instance
     */
    public static <T> T create(Class<T> type)
    {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (proxy, method, args) -> MessageFormat.format(method.getAnnotation(DefaultString.class).value(), args)));
    }
}
