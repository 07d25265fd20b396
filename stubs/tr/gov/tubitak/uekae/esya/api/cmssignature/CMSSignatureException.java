// Stand-in for the e-signature library (not the maker's code).
package tr.gov.tubitak.uekae.esya.api.cmssignature;

import tr.gov.tubitak.uekae.esya.api.common.ESYAException;

public class CMSSignatureException extends ESYAException {
    public CMSSignatureException(String message) {
        super(message);
    }

    public CMSSignatureException(String message, Throwable cause) {
        super(message, cause);
    }
}
