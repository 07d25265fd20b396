// Stand-in for the e-signature library (not the maker's code).
package tr.gov.tubitak.uekae.esya.api.crypto.exceptions;

import tr.gov.tubitak.uekae.esya.api.common.ESYAException;

public class CMSException extends ESYAException {
    public CMSException(String message) {
        super(message);
    }
}
