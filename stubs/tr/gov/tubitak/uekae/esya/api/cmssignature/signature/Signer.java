// Stand-in for the e-signature library (not the maker's code): one SignerInfo of a container, with
// its countersigners (RFC 5652, 11.4) at any depth.
package tr.gov.tubitak.uekae.esya.api.cmssignature.signature;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DLSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.SignerInfo;

import tr.gov.tubitak.uekae.esya.api.asn.x509.ECertificate;
import tr.gov.tubitak.uekae.esya.api.cmssignature.CMSSignatureException;
import tr.gov.tubitak.uekae.esya.api.common.crypto.BaseSigner;

public class Signer {
    private final BaseSignedData container;
    final SignerInfo info;
    private final List<Attribute> otherUnsignedAttributes = new ArrayList<>();
    private final List<Signer> counterSigners = new ArrayList<>();

    Signer(BaseSignedData container, SignerInfo info) {
        this.container = container;
        this.info = info;
        if (info.getUnauthenticatedAttributes() != null) {
            for (ASN1Encodable encodable : info.getUnauthenticatedAttributes()) {
                Attribute attribute = Attribute.getInstance(encodable);
                if (!CMSAttributes.counterSignature.equals(attribute.getAttrType())) {
                    otherUnsignedAttributes.add(attribute);
                    continue;
                }
                for (ASN1Encodable counterSignature : attribute.getAttrValues()) {
                    counterSigners.add(new Signer(container, SignerInfo.getInstance(counterSignature)));
                }
            }
        }
    }

    public List<Signer> getCounterSigners() {
        return counterSigners;
    }

    /** Countersigns this signer: the new signer signs the digest of this signer's signature value. */
    public void addCounterSigner(ESignatureType type, ECertificate certificate, BaseSigner signer, List attributes, Map parameters) throws CMSSignatureException {
        byte[] digest = BaseSignedData.sha256(info.getEncryptedDigest().getOctets());
        // The ESignatureType argument is not passed on here; the library's addCounterSigner builds
        // a countersigner of the given type.
        counterSigners.add(new Signer(container, container.sign(false, digest, certificate, signer, attributes, parameters)));
    }

    SignerInfo toSignerInfo() {
        ASN1EncodableVector unsigned = new ASN1EncodableVector();
        otherUnsignedAttributes.forEach(unsigned::add);
        if (!counterSigners.isEmpty()) {
            ASN1EncodableVector values = new ASN1EncodableVector();
            for (Signer counterSigner : counterSigners) {
                values.add(counterSigner.toSignerInfo());
            }
            unsigned.add(new Attribute(CMSAttributes.counterSignature, new DLSet(values)));
        }
        return new SignerInfo(info.getSID(), info.getDigestAlgorithm(), info.getAuthenticatedAttributes(), info.getDigestEncryptionAlgorithm(),
                info.getEncryptedDigest(), unsigned.size() == 0 ? null : new DLSet(unsigned));
    }
}
