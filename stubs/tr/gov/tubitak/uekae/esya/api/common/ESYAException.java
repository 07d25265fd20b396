// Stand-in for the e-signature library (not the maker's code): the library's base exception.
package tr.gov.tubitak.uekae.esya.api.common;

public class ESYAException extends Exception {
    public ESYAException(String message) {
        super(message);
    }

    public ESYAException(String message, Throwable cause) {
        super(message, cause);
    }

    public ESYAException(Throwable cause) {
        super(cause);
    }
}
