// Stand-in for the e-signature library (not the maker's code).
package tr.gov.tubitak.uekae.esya.api.crypto.alg;

public class DigestAlg {
    /**
     * Only SHA-256 here; the library has other digests.
     */
    public static final DigestAlg SHA256 = new DigestAlg("SHA-256", 32);

    private final String name;
    private final int digestLength;

    private DigestAlg(String name, int digestLength) {
        this.name = name;
        this.digestLength = digestLength;
    }

    public String getName() {
        return name;
    }

    public int getDigestLength() {
        return digestLength;
    }
}
