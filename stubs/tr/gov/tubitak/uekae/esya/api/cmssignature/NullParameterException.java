// Stand-in for the e-signature library (not the maker's code).
package tr.gov.tubitak.uekae.esya.api.cmssignature;

import tr.gov.tubitak.uekae.esya.api.common.ESYAException;

public class NullParameterException extends ESYAException {
    public NullParameterException(String message) {
        super(message);
    }

    public NullParameterException(String message, Throwable cause) {
        super(message, cause);
    }
}
