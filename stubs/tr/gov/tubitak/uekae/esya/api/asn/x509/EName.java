// Stand-in for the e-signature library (not the maker's code): a distinguished name.
package tr.gov.tubitak.uekae.esya.api.asn.x509;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;

public class EName {
    private final X500Name name;

    EName(byte[] encoded) {
        name = X500Name.getInstance(encoded);
    }

    public String getCommonNameAttribute() {
        return attribute(BCStyle.CN);
    }

    public String getSerialNumberAttribute() {
        return attribute(BCStyle.SERIALNUMBER);
    }

    private String attribute(ASN1ObjectIdentifier type) {
        RDN[] rdns = name.getRDNs(type);
        if (rdns.length == 0) {
            return null;
        }
        ASN1Encodable value = rdns[0].getFirst().getValue();
        return value instanceof ASN1String ? ((ASN1String) value).getString() : value.toString();
    }
}
