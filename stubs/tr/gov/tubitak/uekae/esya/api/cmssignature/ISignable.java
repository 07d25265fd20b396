// Stand-in for the e-signature library (not the maker's code): data to be signed.
package tr.gov.tubitak.uekae.esya.api.cmssignature;

import java.io.InputStream;

import tr.gov.tubitak.uekae.esya.api.crypto.alg.DigestAlg;

public interface ISignable {
    byte[] getContentData();

    byte[] getMessageDigest(DigestAlg digestAlg);

    InputStream getAsInputStream();
}
