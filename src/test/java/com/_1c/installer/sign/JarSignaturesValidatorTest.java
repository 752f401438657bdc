/*
 * Makes keys once with the running JDK's keytool in a shared temporary directory, then builds
 * small jars, signs them with JarSigner and checks the statuses and exceptions the validator
 * gives. Before each test the trust-store property points at trust.p12, which holds only the test
 * CA. After each test all four trust-store properties and the thread's interrupt flag are cleared.
 * Every check builds a fresh injector through validator(), so property changes made inside a test
 * apply to the next check.
 */
package com._1c.installer.sign;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com._1c.chassis.gears.env.IEnvironment;
import com._1c.chassis.gears.env.OsType;
import com.google.inject.Guice;
import com.google.inject.ProvisionException;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.jar.JarFile;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import jdk.security.jarsigner.JarSigner;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Checks the validator as a caller wires it, on keys made by the JDK's keytool and jars made and signed here.
 */
class JarSignaturesValidatorTest
{
    /**
     * Passed as -storepass for every keytool call and used to open signers.p12 and read its key
     * entries.
     */
    private static final String PASS = "changeit";
    private static final String[] TRUST_PROPERTIES = {"javax.net.ssl.trustStore", "javax.net.ssl.trustStoreType",
        "javax.net.ssl.trustStoreProvider", "javax.net.ssl.trustStorePassword"};
    /**
     * A TreeMap copy sorts "META-INF/MANIFEST.MF" before "a.txt", since upper-case 'M' sorts
     * before 'a', so jar() writes the manifest first.
     */
    private static final Map<String, byte[]> CONTENT = Map.of("a.txt", "a".getBytes(UTF_8),
            "b/c.txt", "c".getBytes(UTF_8));

    @TempDir
    static Path dir;

    @BeforeAll
    static void makeKeys() throws Exception
    {
        // The bc:c extension marks the CA certificate as able to issue certificates.
        keytool("-genkeypair", "-keyalg", "EC", "-alias", "ca", "-dname", "CN=Test CA", "-ext", "bc:c",
                "-keystore", "ca.p12");
        keytool("-exportcert", "-alias", "ca", "-keystore", "ca.p12", "-file", "ca.cer");
        keytool("-importcert", "-noprompt", "-alias", "ca", "-file", "ca.cer", "-keystore", "trust.p12");
        // signers.p12 also needs the CA certificate so that importing the reply at 121 can link
        // Signer to Test CA.
        keytool("-importcert", "-noprompt", "-alias", "ca", "-file", "ca.cer", "-keystore", "signers.p12");
        keytool("-genkeypair", "-keyalg", "EC", "-alias", "signer", "-dname", "CN=Signer", "-keystore", "signers.p12");
        // The signer's request is issued by the CA, and the reply replaces the signer entry's
        // chain with Signer then Test CA.
        keytool("-certreq", "-alias", "signer", "-keystore", "signers.p12", "-file", "signer.csr");
        keytool("-gencert", "-rfc", "-alias", "ca", "-keystore", "ca.p12", "-infile", "signer.csr",
                "-outfile", "signer.pem");
        keytool("-importcert", "-alias", "signer", "-file", "signer.pem", "-keystore", "signers.p12");
        keytool("-genkeypair", "-keyalg", "EC", "-alias", "self", "-dname", "CN=Self", "-keystore", "signers.p12");
        // The -startdate +1d option makes this certificate valid only from the next day.
        keytool("-genkeypair", "-keyalg", "EC", "-alias", "future", "-dname", "CN=Future", "-startdate", "+1d",
                "-keystore", "signers.p12");
    }

    @BeforeEach
    void trustTestCa()
    {
        System.setProperty("javax.net.ssl.trustStore", dir.resolve("trust.p12").toString());
        System.setProperty("javax.net.ssl.trustStorePassword", PASS);
    }

    @AfterEach
    void clearTrustProperties()
    {
        for (String property : TRUST_PROPERTIES)
        {
            System.clearProperty(property);
        }
        // Clears any interrupt left by interruptedCheckThrows, so later tests on this thread start
        // uninterrupted.
        Thread.interrupted();
    }

    @Test
    void unsignedJarIsReportedNotSigned() throws Exception
    {
        Map<String, byte[]> withManifest = new TreeMap<>(CONTENT);
        withManifest.put(JarFile.MANIFEST_NAME, "Manifest-Version: 1.0\r\n\r\n".getBytes(UTF_8));
        // Covers a jar whose manifest has only a main section and a jar with no manifest at all.
        for (File jar : List.of(jar("manifest.jar", withManifest), jar("plain.jar", CONTENT)))
        {
            FileSignatureStatus status = check(OsType.OTHER, jar);
            assertFalse(status.isSigned());
            assertEquals(jar.getPath() + " is not signed.", status.getSignatureWarningDescription().orElseThrow());
            assertEquals("", status.getSignerSubject());
        }
    }

    @Test
    void jarSignedAlongChainToTrustedCaIsTrusted() throws Exception
    {
        FileSignatureStatus status = check(OsType.OTHER, jar("ca-signed.jar", CONTENT, "signer"));
        assertTrue(status.isSigned());
        assertTrue(status.isCertPathLeadsToTrustedAuthorityCert());
        assertFalse(status.hasSignatureWarning());
        assertEquals("CN=Signer", status.getSignerSubject());
        // The certificate list runs from the signer up to the CA.
        assertEquals(List.of("CN=Signer", "CN=Test CA"),
                status.getCerts().stream().map(CertificateDescr::getSubject).collect(Collectors.toList()));
    }

    @Test
    void signerOutsideTrustStoreIsNotTrusted() throws Exception
    {
        File self = jar("self-signed.jar", CONTENT, "self");
        FileSignatureStatus status = check(OsType.OTHER, self);
        assertTrue(status.isSigned());
        assertFalse(status.isCertPathLeadsToTrustedAuthorityCert());
        // Only the start of the warning is compared, up to the first certificate's subject.
        assertTrue(status.getSignatureWarningDescription().orElseThrow().startsWith("File \"" + self.getPath()
                + "\" is signed but certification path do not leads to any trusted authority. "
                + "Certification path: [CN=Self ["));

        // With the trust store set to NONE, even the CA-signed jar is expected to be untrusted.
        System.setProperty("javax.net.ssl.trustStore", "NONE");
        assertFalse(check(OsType.OTHER, jar("no-store.jar", CONTENT, "signer")).isCertPathLeadsToTrustedAuthorityCert());
    }

    @Test
    void entryChangedAfterSigningIsRefused() throws Exception
    {
        // The read-back entries include the META-INF signature files, so the rewritten jar keeps
        // its signature while a.txt no longer matches it.
        Map<String, byte[]> entries = entries(jar("to-change.jar", CONTENT, "signer"));
        entries.put("a.txt", "changed".getBytes(UTF_8));
        SignatureCheckJarEntryException e = assertThrows(SignatureCheckJarEntryException.class,
                () -> check(OsType.OTHER, jar("changed.jar", entries)));
        assertEquals("a.txt", e.getEntryPath());
        assertEquals("Entry content changed.", e.getMessage());
    }

    @Test
    void missingAndExcessEntriesAreRefused() throws Exception
    {
        Map<String, byte[]> entries = entries(jar("to-edit.jar", CONTENT, "signer"));
        entries.remove("b/c.txt");
        SignatureEntriesMembershipException missing = assertThrows(SignatureEntriesMembershipException.class,
                () -> check(OsType.OTHER, jar("missing.jar", entries)));
        assertEquals(Set.of("b/c.txt"), missing.getMissed());
        assertEquals("The archive is corrupted: missing 1 entries.", missing.getMessage());

        // Restores the removed entry, so d.txt is the only difference and nothing is reported
        // missing.
        entries.put("b/c.txt", CONTENT.get("b/c.txt"));
        entries.put("d.txt", "d".getBytes(UTF_8));
        SignatureEntriesMembershipException excess = assertThrows(SignatureEntriesMembershipException.class,
                () -> check(OsType.OTHER, jar("excess.jar", entries)));
        assertEquals(Set.of("d.txt"), excess.getExcess());
        assertEquals(Collections.emptySet(), excess.getMissed());
    }

    @Test
    void jarWithTwoSignersIsRefused() throws Exception
    {
        // Signed twice, so SIGNER and SELF signature files coexist in one jar.
        File jar = jar("two-signers.jar", CONTENT, "signer", "self");
        MultipleSignersException e = assertThrows(MultipleSignersException.class, () -> check(OsType.OTHER, jar));
        assertEquals("File \"" + jar.getPath() + "\" is signed with multiple signers.", e.getMessage());
    }

    @Test
    void trustStoreSettingsAreObeyed() throws Exception
    {
        // Each step changes the property that made the previous step fail. NOSUCHTYPE fails on
        // open, PKCS12 with an unknown provider fails on open, and a wrong password fails on load.
        System.setProperty("javax.net.ssl.trustStoreType", "NOSUCHTYPE");
        assertEnvFailure("Cannot open a KeyStore");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.setProperty("javax.net.ssl.trustStoreProvider", "NoSuchProvider");
        assertEnvFailure("Cannot open a KeyStore using provider NoSuchProvider.");
        System.clearProperty("javax.net.ssl.trustStoreProvider");
        System.setProperty("javax.net.ssl.trustStorePassword", "wrong");
        assertEnvFailure("Cannot load KeyStore");

        // No Windows-ROOT store here: with no property set, the JDK's store is used, which lacks the test CA.
        clearTrustProperties();
        FileSignatureStatus status = check(OsType.WINDOWS, jar("jdk-store.jar", CONTENT, "signer"));
        assertTrue(status.isSigned());
        assertFalse(status.isCertPathLeadsToTrustedAuthorityCert());
    }

    @Test
    void interruptedCheckThrows() throws Exception
    {
        File jar = jar("interrupted.jar", CONTENT, "signer");
        // The jar and the validator are made before the interrupt, so only getManifestStatus sees
        // the flag.
        IJarSignaturesValidator validator = validator(OsType.OTHER);
        try (JarFile jf = new JarFile(jar))
        {
            Thread.currentThread().interrupt();
            InterruptedException e = assertThrows(InterruptedException.class, () -> validator.getManifestStatus(jf));
            assertEquals("Archive contents and manifest certificates check has been interrupted.", e.getMessage());
        }
    }

    @Test
    void certificateNotYetValidIsNotActual() throws Exception
    {
        // For these self-issued keys, element 0 is the signing certificate.
        assertFalse(check(OsType.OTHER, jar("future.jar", CONTENT, "future")).getCerts().get(0).isActual());
        assertTrue(check(OsType.OTHER, jar("current.jar", CONTENT, "self")).getCerts().get(0).isActual());
    }

    private static void assertEnvFailure(String message)
    {
        // Guice wraps exceptions thrown during provisioning in ProvisionException. Bad trust-store
        // settings therefore surface when the validator is created, not when a jar is checked.
        ProvisionException e = assertThrows(ProvisionException.class, () -> validator(OsType.OTHER));
        assertEquals(message, assertInstanceOf(SignatureEnvException.class, e.getCause()).getMessage());
    }

    private static IJarSignaturesValidator validator(OsType osType)
    {
        // A new injector on each call picks up the trust-store properties current at that moment.
        return Guice.createInjector(new SignatureModule(),
                binder -> binder.bind(IEnvironment.class).toInstance(() -> osType))
            .getInstance(IJarSignaturesValidator.class);
    }

    private static FileSignatureStatus check(OsType osType, File jar) throws Exception
    {
        // The JarFile is closed once the status has been returned.
        try (JarFile jf = new JarFile(jar))
        {
            return validator(osType).getManifestStatus(jf);
        }
    }

    private static void keytool(String... args) throws Exception
    {
        // Uses the keytool of the JDK running the tests and puts -storepass ahead of the caller's
        // options.
        List<String> command = new ArrayList<>(List.of(
                Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-storepass", PASS));
        command.addAll(List.of(args));
        // Runs in dir so relative store and file names resolve there, with stderr merged into the
        // captured output.
        Process p = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
        // Reads all output before waitFor, so a full pipe cannot stall the process. A non-zero
        // exit fails the test with that output as the message.
        String output = new String(p.getInputStream().readAllBytes(), UTF_8);
        assertEquals(0, p.waitFor(), output);
    }

    /** Writes a jar with the given entries, then signs it with each given key of signers.p12 in turn. */
    private static File jar(String name, Map<String, byte[]> entries, String... signers) throws Exception
    {
        Path file = dir.resolve(name);
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(file)))
        {
            for (Map.Entry<String, byte[]> e : entries.entrySet())
            {
                // Writes a plain zip in the map's iteration order, with no manifest unless the map
                // holds one.
                out.putNextEntry(new ZipEntry(e.getKey()));
                out.write(e.getValue());
            }
        }
        KeyStore keys = KeyStore.getInstance(dir.resolve("signers.p12").toFile(), PASS.toCharArray());
        // Each alias signs the current file into a copy that then replaces it, so a second alias
        // signs the already-signed jar. With no aliases the jar stays unsigned.
        for (String alias : signers)
        {
            JarSigner signer = new JarSigner.Builder((KeyStore.PrivateKeyEntry) keys.getEntry(alias,
                    new KeyStore.PasswordProtection(PASS.toCharArray()))).signerName(alias.toUpperCase()).build();
            Path signed = dir.resolve(name + ".signed");
            try (ZipFile in = new ZipFile(file.toFile()); OutputStream out = Files.newOutputStream(signed))
            {
                signer.sign(in, out);
            }
            Files.move(signed, file, StandardCopyOption.REPLACE_EXISTING);
        }
        return file.toFile();
    }

    private static Map<String, byte[]> entries(File jar) throws Exception
    {
        Map<String, byte[]> entries = new TreeMap<>();
        try (ZipFile zip = new ZipFile(jar))
        {
            for (ZipEntry e : Collections.list(zip.entries()))
            {
                // Copies every entry, META-INF ones included, so jar() can rebuild a signed jar
                // without re-signing it.
                entries.put(e.getName(), zip.getInputStream(e).readAllBytes());
            }
        }
        return entries;
    }
}
