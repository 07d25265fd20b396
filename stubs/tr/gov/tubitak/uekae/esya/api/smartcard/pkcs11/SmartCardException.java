// Stand-in for the e-signature library (not the maker's code).
package tr.gov.tubitak.uekae.esya.api.smartcard.pkcs11;

import tr.gov.tubitak.uekae.esya.api.common.ESYAException;

public class SmartCardException extends ESYAException {
    public SmartCardException(String message) {
        super(message);
    }

    public SmartCardException(String message, Throwable cause) {
        super(message, cause);
    }

    public SmartCardException(Throwable cause) {
        super(cause);
    }
}
