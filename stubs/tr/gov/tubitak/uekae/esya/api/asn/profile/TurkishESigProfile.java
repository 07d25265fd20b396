// Stand-in for the e-signature library (not the maker's code): a signature policy profile. The
// stand-in names the profile by an OID of its own (a UUID-based one, not the profile's real OID)
// and does not carry the policy document.
package tr.gov.tubitak.uekae.esya.api.asn.profile;

public class TurkishESigProfile {
    public static final TurkishESigProfile P4_1 = new TurkishESigProfile("2.25.85320959521204815324263254420614391025");

    private final String policyOid;

    private TurkishESigProfile(String policyOid) {
        this.policyOid = policyOid;
    }

    public String getPolicyOid() {
        return policyOid;
    }
}
