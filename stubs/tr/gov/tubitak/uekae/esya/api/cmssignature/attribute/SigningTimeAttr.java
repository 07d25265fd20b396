// Stand-in for the e-signature library (not the maker's code): the signing-time attribute.
package tr.gov.tubitak.uekae.esya.api.cmssignature.attribute;

import java.util.Calendar;
import java.util.Date;

import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.Time;

import tr.gov.tubitak.uekae.esya.api.cmssignature.NullParameterException;

public class SigningTimeAttr extends Attribute {
    public SigningTimeAttr(Calendar signingTime) throws NullParameterException {
        super(CMSAttributes.signingTime, new DERSet(new Time(toDate(signingTime))));
    }

    private static Date toDate(Calendar signingTime) throws NullParameterException {
        if (signingTime == null) {
            throw new NullParameterException("İmza zamanı verilmedi.");
        }
        return signingTime.getTime();
    }
}
