/*
 * Builds a JarSignaturesValidator from the injected environment and loads its keystore before
 * returning it.
 */
package com._1c.installer.sign;

import com._1c.chassis.gears.env.IEnvironment;

import javax.inject.Inject;
import javax.inject.Provider;

class JarSignaturesValidatorProvider implements Provider<IJarSignaturesValidator>
{
    @Inject
    private IEnvironment environment;

    @Override
    public JarSignaturesValidator get()
    {
        JarSignaturesValidator v = new JarSignaturesValidator(environment);
        try
        {
            v.initialize();
        }
        catch (InterruptedException e)
        {
            // Restores the interrupt flag; the validator is then returned without a keystore.
            Thread.currentThread().interrupt();
        }
        return v;
    }
}
