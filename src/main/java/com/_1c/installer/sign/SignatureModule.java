/*
 * Guice private module binding the validator interface to its provider as a singleton and exposing
 * only that interface; IEnvironment must be bound elsewhere.
 */
package com._1c.installer.sign;

import com._1c.chassis.gears.env.IEnvironment;
import com.google.inject.PrivateModule;
import com.google.inject.Scopes;

/**
 * Binds {@link IJarSignaturesValidator}.
 */
public final class SignatureModule extends PrivateModule
{
    @Override
    protected void configure()
    {
        requireBinding(IEnvironment.class);
        bind(IJarSignaturesValidator.class)
            .toProvider(JarSignaturesValidatorProvider.class)
            .in(Scopes.SINGLETON);
        expose(IJarSignaturesValidator.class);
    }
}
