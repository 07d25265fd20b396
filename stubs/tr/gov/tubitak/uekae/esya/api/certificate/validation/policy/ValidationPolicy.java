// Stand-in for the e-signature library (not the maker's code): a certificate validation policy.
// The stand-in's validation before signing needs only that there is one.
package tr.gov.tubitak.uekae.esya.api.certificate.validation.policy;

public class ValidationPolicy {
    ValidationPolicy() {
    }
}
