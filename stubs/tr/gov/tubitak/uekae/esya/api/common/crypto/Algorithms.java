// Stand-in for the e-signature library (not the maker's code). Algorithm names are the JCA's.
package tr.gov.tubitak.uekae.esya.api.common.crypto;

public class Algorithms {
    public static final String SIGNATURE_RSA_SHA256 = "SHA256withRSA";
}
