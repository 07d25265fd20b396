// Stand-in for the e-signature library (not the maker's code): the commitment type indication attribute.
package tr.gov.tubitak.uekae.esya.api.cmssignature.attribute;

import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.esf.CommitmentTypeIndication;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

public class CommitmentTypeIndicationAttr extends Attribute {
    public CommitmentTypeIndicationAttr(CommitmentType commitmentType) {
        super(PKCSObjectIdentifiers.id_aa_ets_commitmentType, new DERSet(new CommitmentTypeIndication(commitmentType.oid)));
    }
}
