// Stand-in for the e-signature library (not the maker's code).
package tr.gov.tubitak.uekae.esya.api.crypto.util;

import java.security.interfaces.ECPublicKey;

import tr.gov.tubitak.uekae.esya.api.asn.x509.ECertificate;
import tr.gov.tubitak.uekae.esya.api.crypto.alg.SignatureAlg;

public class ECUtil {
    /** ECDSA with the SHA-2 that fits the size of the certificate key's curve. */
    public static SignatureAlg getConvenientECSignatureAlgForECCertificate(ECertificate certificate) {
        ECPublicKey key = (ECPublicKey) certificate.asX509Certificate().getPublicKey();
        int bits = key.getParams().getOrder().bitLength();
        return new SignatureAlg(bits > 384 ? "SHA512withECDSA" : bits > 256 ? "SHA384withECDSA" : "SHA256withECDSA");
    }
}
