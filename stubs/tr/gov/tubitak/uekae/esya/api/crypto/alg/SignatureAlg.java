// Stand-in for the e-signature library (not the maker's code): a signature algorithm by its JCA name.
package tr.gov.tubitak.uekae.esya.api.crypto.alg;

public class SignatureAlg {
    private final String name;

    public SignatureAlg(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
