// Stand-in for the e-signature library (not the maker's code): an X.509 certificate read with
// the JDK and BouncyCastle.
package tr.gov.tubitak.uekae.esya.api.asn.x509;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Date;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.qualified.ETSIQCObjectIdentifiers;
import org.bouncycastle.asn1.x509.qualified.QCStatement;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;

import tr.gov.tubitak.uekae.esya.api.common.ESYAException;

public class ECertificate {
    /** The certificate policy that marks a fiscal seal (mali mühür) certificate in this stand-in: an OID of its own (UUID-based). */
    public static final String MALI_MUHUR_POLICY = "2.25.181548724269046091109568097841607075798";

    private final X509Certificate certificate;

    public ECertificate(byte[] encoded) throws ESYAException {
        try {
            certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(encoded));
        } catch (Exception e) {
            throw new ESYAException("Sertifika çözümlenemedi.", e);
        }
    }

    public EName getSubject() {
        return new EName(certificate.getSubjectX500Principal().getEncoded());
    }

    public BigInteger getSerialNumber() {
        return certificate.getSerialNumber();
    }

    public Calendar getNotBefore() {
        return toCalendar(certificate.getNotBefore());
    }

    public Calendar getNotAfter() {
        return toCalendar(certificate.getNotAfter());
    }

    public X509Certificate asX509Certificate() {
        return certificate;
    }

    /** A QCStatements extension that holds the QcCompliance statement. */
    public boolean isQualifiedCertificate() {
        ASN1Sequence statements = ASN1Sequence.getInstance(extension(Extension.qCStatements));
        if (statements == null) {
            return false;
        }
        for (int i = 0; i < statements.size(); i++) {
            if (QCStatement.getInstance(statements.getObjectAt(i)).getStatementId().equals(ETSIQCObjectIdentifiers.id_etsi_qcs_QcCompliance)) {
                return true;
            }
        }
        return false;
    }

    /** Key usage for key or data encipherment. */
    public boolean isEncryptionCertificate() {
        boolean[] keyUsage = certificate.getKeyUsage();
        return keyUsage != null && (keyUsage[2] || keyUsage[3]);
    }

    public boolean isMaliMuhurCertificate() {
        CertificatePolicies policies = CertificatePolicies.getInstance(extension(Extension.certificatePolicies));
        return policies != null && policies.getPolicyInformation(new ASN1ObjectIdentifier(MALI_MUHUR_POLICY)) != null;
    }

    private ASN1Primitive extension(ASN1ObjectIdentifier oid) {
        byte[] value = certificate.getExtensionValue(oid.getId());
        try {
            return value == null ? null : JcaX509ExtensionUtils.parseExtensionValue(value);
        } catch (Exception e) {
            return null;
        }
    }

    private static Calendar toCalendar(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar;
    }
}
