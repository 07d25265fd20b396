// Stand-in for the e-signature library (not the maker's code): the signature policy identifier
// attribute, naming the profile's policy OID. The stand-in carries no policy document, so the
// policy hash is the SHA-256 of an empty one.
package tr.gov.tubitak.uekae.esya.api.cmssignature.attribute;

import java.security.MessageDigest;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.esf.OtherHashAlgAndValue;
import org.bouncycastle.asn1.esf.SignaturePolicyId;
import org.bouncycastle.asn1.esf.SignaturePolicyIdentifier;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

import tr.gov.tubitak.uekae.esya.api.asn.profile.TurkishESigProfile;
import tr.gov.tubitak.uekae.esya.api.common.ESYAException;

public class SignaturePolicyIdentifierAttr extends Attribute {
    public SignaturePolicyIdentifierAttr(TurkishESigProfile profile) throws ESYAException {
        super(PKCSObjectIdentifiers.id_aa_ets_sigPolicyId, new DERSet(policyIdentifier(profile)));
    }

    private static SignaturePolicyIdentifier policyIdentifier(TurkishESigProfile profile) throws ESYAException {
        try {
            OtherHashAlgAndValue hash = new OtherHashAlgAndValue(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256),
                    new DEROctetString(MessageDigest.getInstance("SHA-256").digest()));
            return new SignaturePolicyIdentifier(new SignaturePolicyId(new ASN1ObjectIdentifier(profile.getPolicyOid()), hash));
        } catch (Exception e) {
            throw new ESYAException("İmza politikası oluşturulamadı.", e);
        }
    }
}
