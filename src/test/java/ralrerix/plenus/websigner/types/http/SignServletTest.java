/*
 * Drives the signing server over HTTP with JSON requests and checks the replies, the CMS
 * signatures and the headers. A static temporary folder holds the PKCS#12 card files made by
 * TestCards. The smartcard.dir and user.home properties point into that folder before the server
 * starts and are restored when the tests end. Before each test a SmartCardManager is placed in its
 * static field so that requests reach the card code; one test clears the field to see the licence
 * refusal. AppSession is shared process state, so a test that changes it puts the defaults back.
 */
package ralrerix.plenus.websigner.types.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;
import static ralrerix.plenus.websigner.types.http.TestCards.Kind.ENCRYPTION;
import static ralrerix.plenus.websigner.types.http.TestCards.Kind.EXPIRED;
import static ralrerix.plenus.websigner.types.http.TestCards.Kind.MALI_MUHUR;
import static ralrerix.plenus.websigner.types.http.TestCards.Kind.NO_SERIAL;
import static ralrerix.plenus.websigner.types.http.TestCards.Kind.PLAIN;
import static ralrerix.plenus.websigner.types.http.TestCards.Kind.QUALIFIED;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Base64;
import java.util.List;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.esf.SignaturePolicyIdentifier;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.objenesis.ObjenesisStd;

import ralrerix.plenus.websigner.types.dtos.WebSignerAppData;
import ralrerix.plenus.websigner.types.helpers.AppSession;
import ralrerix.plenus.websigner.types.helpers.ResourceUtil;
import ralrerix.plenus.websigner.types.smartcard.SmartCardManager;

import tr.gov.tubitak.uekae.esya.api.asn.profile.TurkishESigProfile;
import tr.gov.tubitak.uekae.esya.api.smartcard.config.SmartCardConfigParser;
import tr.gov.tubitak.uekae.esya.api.smartcard.pkcs11.CardType;
import tr.gov.tubitak.uekae.esya.api.smartcard.pkcs11.SmartCardException;

/** The signing server's jobs through the real JettyServer on port 8090, on cards made here. */
class SignServletTest {
    /**
     * This is java.net.http's HttpClient, not the app's class of the same name.
     */
    private static final HttpClient HTTP = HttpClient.newHttpClient();
    private static final byte[] DATA = "imzalanacak belge".getBytes();
    /**
     * Read when the class loads, before start() overrides user.home, so that stop() can restore
     * the real value.
     */
    private static final String HOME = System.getProperty("user.home");

    /**
     * Static, so every test shares one folder created once for the class; all card files and the
     * redirected home folder live in it.
     */
    @TempDir
    static Path cards;
    static JettyServer server;
    /**
     * rsa, ec and locked are each element 0 of their card's array, which is the QUALIFIED
     * certificate and the only kind the server lists.
     */
    static X509Certificate rsa;
    static X509Certificate ec;
    static X509Certificate locked;

    @BeforeAll
    static void start() throws Exception {
        // Set before the server starts so that it looks for card files in the temporary folder.
        System.setProperty("smartcard.dir", cards.toString());
        // Redirects anything the code writes under the home folder into the temporary folder.
        System.setProperty("user.home", cards.resolve("home").toString());
        // okuyucu1 holds six RSA certificates with serials 1001 to 1006. Only the first passes
        // every listing rule; each of the others fails one rule: not qualified, expired,
        // encryption key usage, the MALI_MUHUR policy, or no subject serial number.
        rsa = TestCards.card(cards, "okuyucu1", "RSA", QUALIFIED, PLAIN, EXPIRED, ENCRYPTION, MALI_MUHUR, NO_SERIAL)[0];
        ec = TestCards.card(cards, "okuyucu2", "EC", QUALIFIED)[0];
        // The card bos has no certificates at all, and the next two cards hold only a
        // non-qualified or only an expired certificate; certificateErrors uses all three.
        TestCards.card(cards, "bos", "RSA");
        TestCards.card(cards, "nitelikli-yok", "RSA", PLAIN);
        TestCards.card(cards, "suresi-gecmis", "RSA", EXPIRED);
        // This card has its own file because locking it must not break signing on okuyucu1 or
        // okuyucu2.
        locked = TestCards.card(cards, "kilitlenecek", "RSA", QUALIFIED)[0];
        // Started last, after the cards and the properties are in place.
        server = new JettyServer();
        server.start();
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
        System.setProperty("user.home", HOME);
    }

    /** Tests begin behind the licence check: the manager is made without its constructor, which then applies the card config. */
    @BeforeEach
    void behindLicence() throws Exception {
        // The created instance is then written into the static mSCManager, the same field that
        // theLicenceCheckStaysInForce empties.
        setManager(new ObjenesisStd().newInstance(SmartCardManager.class));
        CardType.applyCardTypeConfig(new SmartCardConfigParser().readConfig(ResourceUtil.getSmartCardConfigFile()));
    }

    private static void setManager(SmartCardManager manager) throws Exception {
        // The field is looked up by name, so renaming mSCManager breaks every test here; set(null,
        // …) works because the field is static.
        Field field = SmartCardManager.class.getDeclaredField("mSCManager");
        field.setAccessible(true);
        field.set(null, manager);
    }

    private static HttpResponse<String> send(String body, String origin) throws Exception {
        // Every operation goes to this single endpoint on port 8090 and is told apart by its
        // operation field.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:8090/sign")).POST(HttpRequest.BodyPublishers.ofString(body));
        if (origin != null) {
            request.header("Origin", origin);
        }
        return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static JsonObject post(Object request) throws Exception {
        // String bodies are sent verbatim so that malformed JSON can be tested; a JsonObject goes
        // out through its toString.
        return new Gson().fromJson(send(request instanceof String ? (String) request : request.toString(), null).body(), JsonObject.class);
    }

    private static void assertError(String code, Object request) throws Exception {
        JsonObject response = post(request);
        // The whole reply is the failure message, so a wrong code shows what the server actually
        // answered.
        assertEquals("Error", response.get("status").getAsString(), response.toString());
        assertEquals(code, response.get("errorCode").getAsString(), response.toString());
    }

    /**
     * Builds a complete BES sign request that succeeds as it stands; tests remove or overwrite one
     * field to reach one error. certificateId is the decimal certificate serial, for example 1001
     * for rsa.
     */
    private static JsonObject signRequest(String terminal, X509Certificate certificate, byte[] data, boolean first) {
        JsonObject request = new JsonObject();
        request.addProperty("operation", "sign");
        request.addProperty("terminal", terminal);
        request.addProperty("certificateId", certificate.getSerialNumber().toString());
        request.addProperty("signatureType", "BES");
        request.addProperty("dataToBeSigned", Base64.getEncoder().encodeToString(data));
        request.addProperty("firstSignature", first);
        request.addProperty("pin", TestCards.PIN);
        return request;
    }

    private static byte[] sign(JsonObject request) throws Exception {
        JsonObject response = post(request);
        assertEquals("Success", response.get("status").getAsString(), response.toString());
        // The Base64 result is returned decoded, as DER-encoded CMS bytes.
        return Base64.getDecoder().decode(response.get("result").getAsString());
    }

    private static SignerInformation verified(SignerInformation signer, X509Certificate certificate) throws Exception {
        // Checks the signature with the given certificate's public key, then returns the signer so
        // calls can be chained.
        assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(certificate)));
        return signer;
    }

    private static JsonObject operation(String operation, String terminal) {
        JsonObject request = new JsonObject();
        request.addProperty("operation", operation);
        if (terminal != null) {
            request.addProperty("terminal", terminal);
        }
        return request;
    }

    @Test
    void terminalsAreTheCardReaders() throws Exception {
        // Terminal names are the card file names without .p12, sorted; the expected string fixes
        // both the names and their order.
        JsonArray terminals = post(operation("getTerminals", null)).getAsJsonArray("result");
        assertEquals("[\"bos\",\"kilitlenecek\",\"nitelikli-yok\",\"okuyucu1\",\"okuyucu2\",\"suresi-gecmis\"]", terminals.toString());

        // Points the card folder at the home folder, where no card file was written, to get the
        // no-terminal error. The finally block restores the property because it is JVM-wide and
        // the other tests need the cards.
        System.setProperty("smartcard.dir", cards.resolve("home").toString());
        try {
            assertError("00024", operation("getTerminals", null));
        } finally {
            System.setProperty("smartcard.dir", cards.toString());
        }
    }

    @Test
    void onlyUnexpiredQualifiedSignatureCertificatesWithASerialNumberAreListed() throws Exception {
        // Of okuyucu1's six certificates only the first passes the filter, so exactly one entry is
        // expected.
        JsonArray certificates = post(operation("getCertificates", "okuyucu1")).getAsJsonArray("result");
        assertEquals(1, certificates.size(), certificates.toString());
        JsonObject certificate = certificates.get(0).getAsJsonObject();
        // id is the certificate serial, 1001, while serialNumber is TCKN1234567890 followed by the
        // index 1.
        assertEquals(rsa.getSerialNumber().toString(), certificate.get("id").getAsString());
        assertEquals("Ayşe Yılmaz QUALIFIED", certificate.get("commonName").getAsString());
        assertEquals("TCKN12345678901", certificate.get("serialNumber").getAsString());
        // VALID_UNTIL falls in December, so month 12 shows that notAfter comes from the
        // certificate.
        assertEquals(12, certificate.getAsJsonObject("notAfter").get("month").getAsInt());
        assertEquals(TestCards.VALID_UNTIL.getYear(), certificate.getAsJsonObject("notAfter").get("year").getAsInt());
        // notBefore lies one year before the card was made, so its month is computed here in the
        // system time zone instead of being fixed.
        ZonedDateTime notBefore = ZonedDateTime.ofInstant(rsa.getNotBefore().toInstant(), ZoneId.systemDefault());
        assertEquals(notBefore.getMonthValue(), certificate.getAsJsonObject("notBefore").get("month").getAsInt());
        // The transient ECertificate field must not appear in the JSON.
        assertFalse(certificate.has("certificate"));
    }

    @Test
    void certificateErrors() throws Exception {
        // One code per case: terminal missing, terminal blank, terminal unknown, a card with no
        // certificates, one with only a non-qualified certificate, and one with only an expired
        // certificate.
        assertError("00014", operation("getCertificates", null));
        assertError("00015", operation("getCertificates", " "));
        assertError("00018", operation("getCertificates", "yok"));
        assertError("00020", operation("getCertificates", "bos"));
        assertError("00021", operation("getCertificates", "nitelikli-yok"));
        assertError("00022", operation("getCertificates", "suresi-gecmis"));
    }

    @Test
    void newSignatureEmbedsTheContent() throws Exception {
        // A first signature over raw DATA must embed DATA itself as the signed content.
        CMSSignedData signedData = new CMSSignedData(sign(signRequest("okuyucu1", rsa, DATA, true)));
        assertEquals(new String(DATA), new String((byte[]) signedData.getSignedContent().getContent()));
        SignerInformation signer = verified(signedData.getSignerInfos().getSigners().iterator().next(), rsa);
        AttributeTable attributes = signer.getSignedAttributes();
        // BES carries the signing time, commitment type and signing certificate v2 attributes, but
        // no signature policy identifier.
        assertNotNull(attributes.get(CMSAttributes.signingTime));
        assertNotNull(attributes.get(PKCSObjectIdentifiers.id_aa_ets_commitmentType));
        assertNotNull(attributes.get(PKCSObjectIdentifiers.id_aa_signingCertificateV2));
        assertNull(attributes.get(PKCSObjectIdentifiers.id_aa_ets_sigPolicyId));
    }

    @Test
    void detachedEpesSignatureSignsTheDigestWithThePolicy() throws Exception {
        // The request sends the SHA-256 digest of DATA, not DATA itself, and asks for a detached
        // EPES signature under P4_1.
        JsonObject request = signRequest("okuyucu2", ec, MessageDigest.getInstance("SHA-256").digest(DATA), true);
        request.addProperty("signatureType", "EPES");
        request.addProperty("profile", "P4_1");
        request.addProperty("isDetached", true);
        byte[] signature = sign(request);
        assertNull(new CMSSignedData(signature).getSignedContent());

        // Verification supplies the original DATA as external content; it passes only if the
        // signed message digest equals SHA-256 of DATA.
        CMSSignedData signedData = new CMSSignedData(new CMSProcessableByteArray(DATA), signature);
        SignerInformation signer = verified(signedData.getSignerInfos().getSigners().iterator().next(), ec);
        SignaturePolicyIdentifier policy = SignaturePolicyIdentifier.getInstance(
                signer.getSignedAttributes().get(PKCSObjectIdentifiers.id_aa_ets_sigPolicyId).getAttrValues().getObjectAt(0));
        assertEquals(new ASN1ObjectIdentifier(TurkishESigProfile.P4_1.getPolicyOid()), policy.getSignaturePolicyId().getSigPolicyId());
    }

    @Test
    void serialSignAddsATopLevelSignerAndOtherwiseTheInnermostLastSignerIsCounterSigned() throws Exception {
        byte[] first = sign(signRequest("okuyucu1", rsa, DATA, true));
        JsonObject parallel = signRequest("okuyucu2", ec, first, false);
        // With isSerialSign the ec signature is added beside the rsa one at the top level, giving
        // the signers in the order rsa, ec.
        parallel.addProperty("isSerialSign", true);
        CMSSignedData twoSigners = new CMSSignedData(sign(parallel));
        List<SignerInformation> signers = (List<SignerInformation>) twoSigners.getSignerInfos().getSigners();
        assertEquals(2, signers.size());
        verified(signers.get(0), rsa);
        verified(signers.get(1), ec);

        // Without isSerialSign, rsa counter-signs the last top-level signer (ec). Then ec
        // counter-signs that innermost rsa counter-signature, instead of adding another top-level
        // signer.
        byte[] counterSigned = sign(signRequest("okuyucu1", rsa, twoSigners.getEncoded(), false));
        byte[] twiceCounterSigned = sign(signRequest("okuyucu2", ec, counterSigned, false));
        signers = (List<SignerInformation>) new CMSSignedData(twiceCounterSigned).getSignerInfos().getSigners();
        assertEquals(2, signers.size());
        // The first signer gains nothing, and the chain hangs under signer 1: ec, counter-signed
        // by rsa, which is counter-signed by ec.
        assertEquals(0, signers.get(0).getCounterSignatures().size());
        SignerInformation counter = verified(signers.get(1).getCounterSignatures().getSigners().iterator().next(), rsa);
        verified(counter.getCounterSignatures().getSigners().iterator().next(), ec);
        verified(signers.get(1), ec);
    }

    @Test
    void pinTriesLockTheCard() throws Exception {
        JsonObject wrong = signRequest("kilitlenecek", locked, DATA, true);
        wrong.addProperty("pin", "0000");
        // The first wrong PIN gets 00030.
        assertError("00030", wrong);
        // A correct PIN in between resets the count, so the next wrong PIN again gets 00030.
        sign(signRequest("kilitlenecek", locked, DATA, true));
        assertError("00030", wrong);
        // The second wrong PIN in a row gets 00028 and the third gets 00029; after that even the
        // correct PIN gets 00029, so the card stays locked.
        assertError("00028", wrong);
        assertError("00029", wrong);
        assertError("00029", signRequest("kilitlenecek", locked, DATA, true));
    }

    @Test
    void signRequestErrors() throws Exception {
        // Each pair names a field and the code expected when only that field is removed from an
        // otherwise valid request.
        String[][] missing = {{"terminal", "00007"}, {"certificateId", "00008"}, {"signatureType", "00009"},
                {"dataToBeSigned", "00010"}, {"firstSignature", "00011"}, {"pin", "00012"}};
        for (String[] parameter : missing) {
            JsonObject request = signRequest("okuyucu1", rsa, DATA, true);
            request.remove(parameter[0]);
            assertError(parameter[1], request);
        }
        JsonObject request = signRequest("okuyucu1", rsa, DATA, true);
        request.addProperty("dataToBeSigned", "");
        // An empty data string and a non-Base64 string are separate errors.
        assertError("00046", request);
        request.addProperty("dataToBeSigned", "bu base64 değil");
        assertError("00047", request);
        request = signRequest("okuyucu1", rsa, DATA, true);
        request.addProperty("certificateId", "42");
        // 42 is the serial of no certificate on the card.
        assertError("00027", request);
        request = signRequest("okuyucu1", rsa, DATA, true);
        request.addProperty("signatureType", "XADES");
        assertError("00033", request);
        request = signRequest("okuyucu1", rsa, DATA, true);
        request.addProperty("profile", "P3");
        // A profile on a BES request is refused.
        assertError("00037", request);
        // firstSignature false asks to add to an existing signature, but DATA is not a CMS
        // signature.
        assertError("00041", signRequest("okuyucu1", rsa, DATA, false));
    }

    @Test
    void requestChecks() throws Exception {
        // Checked as a substring of the raw reply body.
        assertTrue(send("", null).body().contains("\"00004\""));
        // Valid JSON without an operation comes first, then an unknown operation name.
        assertError("00002", "{}");
        assertError("00003", operation("imzala", null));
    }

    @Test
    void onlyAnAllowedOriginIsGrantedCors() throws Exception {
        // The allowed entry ends in a slash while the Origin sent below does not, so the match
        // must ignore the trailing slash.
        WebSignerAppData settings = new Gson().fromJson("{\"allowedDomains\":[\"https://imza.example/\"]}", WebSignerAppData.class);
        AppSession.getInstance().setSignerAppData(settings);
        try {
            HttpResponse<String> allowed = send(operation("getTerminals", null).toString(), "https://imza.example");
            // The allowed origin is echoed back exactly, with Vary: Origin.
            assertEquals("https://imza.example", allowed.headers().firstValue("Access-Control-Allow-Origin").orElse(null));
            assertEquals("Origin", allowed.headers().firstValue("Vary").orElse(null));
            HttpResponse<String> other = send(operation("getTerminals", null).toString(), "https://baska.example");
            assertFalse(other.headers().firstValue("Access-Control-Allow-Origin").isPresent());
        } finally {
            AppSession.getInstance().setSignerAppData(new WebSignerAppData());
        }
    }

    @Test
    void otherMachinesCannotReachTheServer() throws Exception {
        // Takes the first non-loopback address of any interface.
        InetAddress outside = NetworkInterface.networkInterfaces().flatMap(NetworkInterface::inetAddresses)
                .filter(address -> !address.isLoopbackAddress()).findFirst().orElse(null);
        // Skipped, not failed, on a machine that has only loopback.
        assumeTrue(outside != null, "this machine has no address besides loopback");
        // The connection must be refused, which holds only if the server listens on loopback
        // alone.
        assertThrows(ConnectException.class, () -> new Socket(outside, 8090).close());
    }

    @Test
    void theLicenceCheckStaysInForce() throws Exception {
        // Empties the placed manager so that the real getInstance path runs.
        setManager(null);
        SmartCardException refused = assertThrows(SmartCardException.class, SmartCardManager::getInstance);
        assertEquals("License error", refused.getMessage());
        // Each operation reports the refusal with its own code: getTerminals, getCertificates and
        // sign.
        assertError("00017", operation("getTerminals", null));
        assertError("00016", operation("getCertificates", "okuyucu1"));
        assertError("00013", signRequest("okuyucu1", rsa, DATA, true));
    }
}
