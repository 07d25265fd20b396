// Stand-in for the e-signature library (not the maker's code): a refused PIN.
package tr.gov.tubitak.uekae.esya.api.smartcard.pkcs11;

import tr.gov.tubitak.uekae.esya.api.common.ESYAException;

public class LoginException extends ESYAException {
    private final boolean finalTry;
    private final boolean pinLocked;

    public LoginException(String message, boolean finalTry, boolean pinLocked) {
        super(message);
        this.finalTry = finalTry;
        this.pinLocked = pinLocked;
    }

    public boolean isFinalTry() {
        return finalTry;
    }

    public boolean isPinLocked() {
        return pinLocked;
    }
}
