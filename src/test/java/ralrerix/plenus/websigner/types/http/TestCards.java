/*
 * Writes one PKCS#12 file per card reader into a folder. Each file holds a key and a self-signed
 * certificate for every requested Kind, and the certificates are returned in request order. One
 * PIN protects every key and the file. The Kind sets the subject, the validity and the extensions,
 * so each certificate meets or misses the server's listing rules in a known way.
 */
package ralrerix.plenus.websigner.types.http;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Date;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.qualified.ETSIQCObjectIdentifiers;
import org.bouncycastle.asn1.x509.qualified.QCStatement;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import tr.gov.tubitak.uekae.esya.api.asn.x509.ECertificate;

/** Makes the stand-in's cards: PKCS#12 files whose certificates are stored unencrypted. */
class TestCards {
    static final String PIN = "1234";
    // notAfter in December, so that the month shown can be checked
    static final ZonedDateTime VALID_UNTIL = ZonedDateTime.of(ZonedDateTime.now().getYear() + 2, 12, 15, 12, 0, 0, 0, ZoneId.systemDefault());

    enum Kind { QUALIFIED, PLAIN, EXPIRED, ENCRYPTION, MALI_MUHUR, NO_SERIAL }

    static X509Certificate[] card(Path folder, String reader, String algorithm, Kind... kinds) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        // Loading with null creates an empty store.
        store.load(null, null);
        X509Certificate[] certificates = new X509Certificate[kinds.length];
        for (int i = 0; i < kinds.length; i++) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm);
            // EC keys are 256 bits and RSA keys 2048; the signature algorithm follows the key
            // type.
            generator.initialize(algorithm.equals("EC") ? 256 : 2048);
            KeyPair keys = generator.generateKeyPair();
            // Passing i+1 makes the certificate serial 1000+i+1, so the first certificate on every
            // card is 1001.
            certificates[i] = certificate(keys, kinds[i], algorithm.equals("EC") ? "SHA256withECDSA" : "SHA256withRSA", i + 1);
            store.setKeyEntry("key" + i, keys.getPrivate(), PIN.toCharArray(), new X509Certificate[]{certificates[i]});
        }
        // Set just before storing so that the certificates are written unencrypted; the property
        // is JVM-wide and stays set.
        System.setProperty("keystore.pkcs12.certProtectionAlgorithm", "NONE");
        // The file name is the reader name plus .p12, and the server reports that name as the
        // terminal.
        try (OutputStream out = new FileOutputStream(folder.resolve(reader + ".p12").toFile())) {
            store.store(out, PIN.toCharArray());
        }
        return certificates;
    }

    private static X509Certificate certificate(KeyPair keys, Kind kind, String signatureAlgorithm, long serial) throws Exception {
        // The subject CN is the fixed name plus the Kind. SERIALNUMBER is TCKN1234567890 followed
        // by the serial argument, for example TCKN12345678901, and it is left out for NO_SERIAL.
        X500Name subject = new X500Name("CN=Ayşe Yılmaz " + kind + (kind == Kind.NO_SERIAL ? "" : ",SERIALNUMBER=TCKN1234567890" + serial));
        // EXPIRED ends yesterday and every other kind ends at VALID_UNTIL; all of them start one
        // year ago.
        Date notAfter = Date.from((kind == Kind.EXPIRED ? ZonedDateTime.now().minusDays(1) : VALID_UNTIL).toInstant());
        // The issuer equals the subject and the certificate is signed with its own key.
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(subject, BigInteger.valueOf(1000 + serial),
                Date.from(ZonedDateTime.now().minusYears(1).toInstant()), notAfter, subject, keys.getPublic());
        // Every kind except PLAIN gets the ETSI QcCompliance statement.
        if (kind != Kind.PLAIN) {
            builder.addExtension(Extension.qCStatements, false, new DERSequence(new QCStatement(ETSIQCObjectIdentifiers.id_etsi_qcs_QcCompliance)));
        }
        // The critical key usage is key encipherment for ENCRYPTION and non-repudiation for every
        // other kind.
        builder.addExtension(Extension.keyUsage, true, new KeyUsage(kind == Kind.ENCRYPTION ? KeyUsage.keyEncipherment : KeyUsage.nonRepudiation));
        if (kind == Kind.MALI_MUHUR) {
            builder.addExtension(Extension.certificatePolicies, false,
                    new CertificatePolicies(new PolicyInformation(new ASN1ObjectIdentifier(ECertificate.MALI_MUHUR_POLICY))));
        }
        return new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder(signatureAlgorithm).build(keys.getPrivate())));
    }
}
