// Stand-in for the e-signature library (not the maker's code): signs bytes with a key it holds.
package tr.gov.tubitak.uekae.esya.api.common.crypto;

import tr.gov.tubitak.uekae.esya.api.common.ESYAException;

public interface BaseSigner {
    /** The JCA name of the signature algorithm, e.g. SHA256withRSA. */
    String getAlgorithmName();

    byte[] sign(byte[] data) throws ESYAException;
}
