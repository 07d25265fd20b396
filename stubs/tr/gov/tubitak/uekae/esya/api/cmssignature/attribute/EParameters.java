// Stand-in for the e-signature library (not the maker's code): keys of the signing parameters.
package tr.gov.tubitak.uekae.esya.api.cmssignature.attribute;

public class EParameters {
    public static final String P_VALIDATE_CERTIFICATE_BEFORE_SIGNING = "P_VALIDATE_CERTIFICATE_BEFORE_SIGNING";
    public static final String P_CERT_VALIDATION_POLICY = "P_CERT_VALIDATION_POLICY";
}
