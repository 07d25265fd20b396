// Stand-in for the e-signature library (not the maker's code).
package tr.gov.tubitak.uekae.esya.api.cmssignature;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import tr.gov.tubitak.uekae.esya.api.crypto.alg.DigestAlg;

public class SignableByteArray implements ISignable {
    private final byte[] data;

    public SignableByteArray(byte[] data) {
        this.data = data;
    }

    @Override
    public byte[] getContentData() {
        return data;
    }

    @Override
    public byte[] getMessageDigest(DigestAlg digestAlg) {
        try {
            return MessageDigest.getInstance(digestAlg.getName()).digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public InputStream getAsInputStream() {
        return new ByteArrayInputStream(data);
    }
}
