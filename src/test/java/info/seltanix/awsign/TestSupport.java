/*
 * Fixtures shared by the test classes: the static block pins JVM settings, makeStores writes
 * PKCS12 certificate stores with a test CA, startStandIn and registerServiceUrls start a local
 * HTTP server and point the enterprise service URLs at it, and pdf builds small text PDFs. The
 * certificates built here sign with SHA256withRSA and carry a critical basic-constraints
 * extension. verifyPdf and verify check signed output against the one expected signer, Jeanne
 * Dupont, and return the signer information so callers can check attributes such as signing time.
 */
package info.seltanix.awsign;

import static org.assertj.core.api.Assertions.assertThat;

import com.sun.net.httpserver.HttpServer;

import fr.valnoren.boot.enterprise.standin.StandInServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.springframework.test.context.DynamicPropertyRegistry;

/** Shared test fixtures: host certificate stores, the stand-in server, small PDFs. */
public final class TestSupport {

    /**
     * Protects each private key entry in MY.p12; the stores themselves use a separate password in
     * store().
     */
    public static final String PIN = "1234";
    /**
     * Milliseconds in one day, as a long so that day counts multiplied by it do not overflow int.
     */
    private static final long DAY = 86_400_000L;

    static {
        // The JDK picks its socket options by os.name once: fix them to this host before a test plays Windows or macOS.
        try {
            // Loading the class here, in TestSupport's static initialiser, settles its
            // os.name-based choice while the property still has the host's value.
            Class.forName("jdk.net.ExtendedSocketOptions");
        } catch (ClassNotFoundException ex) {
            throw new IllegalStateException(ex);
        }
        // A standard JDK property: PKCS12 stores written afterwards keep their certificates
        // unencrypted, and only the keys stay protected.
        System.setProperty("keystore.pkcs12.certProtectionAlgorithm", "NONE");
    }

    private TestSupport() {
    }

    /**
     * Writes the host stores into a folder: MY.p12 (a signer issued by a test CA, key opened by {@link #PIN}, plus,
     * when asked, an expired and a self-signed one) and ROOT.p12 (the CA).
     */
    public static Path makeStores(Path folder, boolean withInvalidCertificates) throws Exception {
        Files.createDirectories(folder);
        final KeyPair caKeys = keyPair();
        // The CA is valid from now for 3650 days and is the only certificate marked as a CA.
        final X509Certificate ca = certificate("CN=Test Root CA", caKeys, "CN=Test Root CA", caKeys.getPrivate(), 0, 3650, true);
        final KeyStore my = KeyStore.getInstance("PKCS12");
        // Loading with a null stream creates an empty store to fill.
        my.load(null, null);
        final KeyPair signerKeys = keyPair();
        // The chain lists the signer first and then the CA; the signer is valid from one day ago
        // for 365 days.
        my.setKeyEntry("signer", signerKeys.getPrivate(), PIN.toCharArray(), new Certificate[] {
                certificate("CN=Jeanne Dupont", signerKeys, "CN=Test Root CA", caKeys.getPrivate(), -1, 365, false), ca});
        if (withInvalidCertificates) {
            final KeyPair expiredKeys = keyPair();
            // Starts 400 days ago and lasts 30 days, so it expired 370 days ago; it also ships
            // without the CA in its chain.
            my.setKeyEntry("expired", expiredKeys.getPrivate(), PIN.toCharArray(), new Certificate[] {
                    certificate("CN=Expired Signer", expiredKeys, "CN=Test Root CA", caKeys.getPrivate(), -400, 30, false)});
            final KeyPair selfKeys = keyPair();
            // Issued and signed with its own key, so it chains to no trusted root.
            my.setKeyEntry("self", selfKeys.getPrivate(), PIN.toCharArray(), new Certificate[] {
                    certificate("CN=Self Signer", selfKeys, "CN=Self Signer", selfKeys.getPrivate(), -1, 365, false)});
        }
        // Both stores are written to the same folder, and only the MY.p12 path is returned.
        store(my, folder.resolve("MY.p12"));
        final KeyStore root = KeyStore.getInstance("PKCS12");
        root.load(null, null);
        root.setCertificateEntry("root", ca);
        store(root, folder.resolve("ROOT.p12"));
        return folder.resolve("MY.p12");
    }

    /** Starts the stand-in server on a free loopback port, its versions file naming the given version. */
    public static HttpServer startStandIn(Path dataDir, String lastVersion) throws Exception {
        Files.createDirectories(dataDir);
        // The versions file sets the same version under both keys, aws.awsign and valnoren.awsign.
        Files.writeString(dataDir.resolve("versions.properties"),
                "aws.awsign=" + lastVersion + "\nvalnoren.awsign=" + lastVersion + "\n");
        // Port 0 is passed, and callers read the port actually bound from getAddress().
        return StandInServer.start(0, dataDir);
    }

    /** Spring properties pointing the enterprise clients at a stand-in server. */
    public static String[] serviceUrlProperties(int port) {
        final String base = "=http://127.0.0.1:" + port;
        return new String[] {"boot.enterprise.licenseManager.serviceUrl" + base + "/license",
            "boot.enterprise.versionManager.serviceUrl" + base + "/version",
            "boot.enterprise.signatureManager.serviceUrl" + base + "/signature-manager"};
    }

    /** Registers {@link #serviceUrlProperties} with a test's dynamic properties. */
    public static void registerServiceUrls(DynamicPropertyRegistry registry, int port) {
        for (String property : serviceUrlProperties(port)) {
            // The limit of 2 splits at the first '=' only, so anything after it, including a later
            // '=', stays in the value.
            final String[] keyValue = property.split("=", 2);
            registry.add(keyValue[0], () -> keyValue[1]);
        }
    }

    /** A PDF whose pages show the given lines of text, one page a line. */
    public static byte[] pdf(String... pageTexts) throws Exception {
        try (PDDocument document = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            for (String text : pageTexts) {
                final PDPage page = new PDPage();
                document.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                    content.beginText();
                    content.setFont(PDType1Font.HELVETICA, 12);
                    // Every page's text starts at (100, 500) in Helvetica 12; SigningTest's widget
                    // positions are computed from this origin.
                    content.newLineAtOffset(100, 500);
                    content.showText(text);
                    content.endText();
                }
            }
            document.save(out);
            return out.toByteArray();
        }
    }

    /** Asserts that the first signature of the PDF covers the whole file and verifies; returns its signer. */
    public static SignerInformation verifyPdf(byte[] pdf) throws Exception {
        try (PDDocument document = PDDocument.load(pdf)) {
            // Only the first signature dictionary is checked.
            final PDSignature signature = document.getSignatureDictionaries().get(0);
            // The second byte range ends exactly at the file's length, so the signature covers
            // everything up to the last byte and nothing was appended afterwards.
            assertThat(signature.getByteRange()[2] + signature.getByteRange()[3]).isEqualTo(pdf.length);
            // The signed bytes are the two byte ranges joined, and the Contents entry holds the
            // DER-encoded CMS structure to check against them.
            return verify(new CMSSignedData(new CMSProcessableByteArray(signature.getSignedContent(pdf)),
                    ContentInfo.getInstance(new ASN1InputStream(signature.getContents(pdf)).readObject())));
        }
    }

    /** Asserts that the detached CMS signature verifies against the content; returns its signer. */
    public static SignerInformation verify(byte[] content, byte[] cms) throws Exception {
        return verify(new CMSSignedData(new CMSProcessableByteArray(content), cms));
    }

    private static SignerInformation verify(CMSSignedData cms) throws Exception {
        // Only the first signer is checked, and its certificate is looked up in the CMS by the
        // signer's identifier.
        final SignerInformation signer = cms.getSignerInfos().getSigners().iterator().next();
        final X509CertificateHolder certificate =
                (X509CertificateHolder) cms.getCertificates().getMatches(signer.getSID()).iterator().next();
        assertThat(certificate.getSubject().toString()).contains("CN=Jeanne Dupont");
        // Verifies the signature with the embedded certificate's public key; the subject check
        // above ties it to the expected signer.
        assertThat(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(certificate))).isTrue();
        return signer;
    }

    private static KeyPair keyPair() throws Exception {
        final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    private static X509Certificate certificate(String subject, KeyPair keys, String issuer, PrivateKey issuerKey,
            int fromDays, int days, boolean ca) throws Exception {
        final long now = System.currentTimeMillis();
        // The serial number is the current time in milliseconds; validity runs from now + fromDays
        // days to now + (fromDays + days) days, for example -1 and 365 giving one day ago to 364
        // days ahead.
        final JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name(issuer),
                BigInteger.valueOf(now), new Date(now + fromDays * DAY), new Date(now + (fromDays + days) * DAY),
                new X500Name(subject), keys.getPublic());
        // Marked critical; the ca flag decides whether the certificate may issue others.
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
        return new JcaX509CertificateConverter()
                .getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKey)));
    }

    private static void store(KeyStore keyStore, Path path) throws Exception {
        try (OutputStream out = Files.newOutputStream(path)) {
            // This password protects each whole store file, while key entries keep the PIN they
            // were given.
            keyStore.store(out, "changeit".toCharArray());
        }
    }
}
