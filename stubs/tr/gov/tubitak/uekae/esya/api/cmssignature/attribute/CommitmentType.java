// Stand-in for the e-signature library (not the maker's code).
package tr.gov.tubitak.uekae.esya.api.cmssignature.attribute;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.esf.CommitmentTypeIdentifier;

public enum CommitmentType {
    APPROVAL(CommitmentTypeIdentifier.proofOfApproval);

    final ASN1ObjectIdentifier oid;

    CommitmentType(ASN1ObjectIdentifier oid) {
        this.oid = oid;
    }
}
