/*
 * Checks each jar path given on the command line with the signature validator and prints one line
 * per path: signed or not, trusted or not, the signer subject and any warning. A Guice injector
 * combines SignatureModule with a binding of IEnvironment to a lambda that returns the OS type
 * read from the os.name property. The validator is taken from the injector once and reused for
 * every path. Signature-check and I/O failures are printed per path and the loop goes on, while an
 * InterruptedException ends main.
 */
package com._1c.installer.sign.example;

import com._1c.chassis.gears.env.IEnvironment;
import com._1c.chassis.gears.env.OsType;
import com._1c.installer.sign.FileSignatureStatus;
import com._1c.installer.sign.IJarSignaturesValidator;
import com._1c.installer.sign.SignatureCheckException;
import com._1c.installer.sign.SignatureModule;
import com.google.inject.Guice;
import com.google.inject.Injector;

import java.io.IOException;
import java.util.jar.JarFile;

/**
 * Example caller: checks the signature of each jar named on the command line and prints one line per jar.
 */
public final class CheckJars
{
    private CheckJars()
    {
    }

    public static void main(String[] args) throws InterruptedException
    {
        // If os.name is unset, the empty-string default gives OTHER instead of a null dereference;
        // only names starting with "Windows" map to WINDOWS.
        final OsType osType = System.getProperty("os.name", "").startsWith("Windows") ? OsType.WINDOWS : OsType.OTHER;
        final Injector injector = Guice.createInjector(
                new SignatureModule(),
                binder -> binder.bind(IEnvironment.class).toInstance(() -> osType));
        final IJarSignaturesValidator validator = injector.getInstance(IJarSignaturesValidator.class);

        for (String path : args)
        {
            try (JarFile jf = new JarFile(path))
            {
                final FileSignatureStatus status = validator.getManifestStatus(jf);
                System.out.println(path + ": " + (status.isSigned() ? "signed" : "not signed")
                        + ", " + (status.isCertPathLeadsToTrustedAuthorityCert() ? "trusted" : "not trusted")
                        + ", signer [" + status.getSignerSubject() + "]"
                        + status.getSignatureWarningDescription().map(w -> ", warning: " + w).orElse(""));
            }
            catch (SignatureCheckException e)
            {
                // Prints the exception's simple class name with its message, so the kind of
                // refusal stays visible.
                System.out.println(path + ": " + e.getClass().getSimpleName() + ": " + e.getMessage());
            }
            catch (IOException e)
            {
                System.out.println(path + ": cannot open: " + e);
            }
        }
    }
}
