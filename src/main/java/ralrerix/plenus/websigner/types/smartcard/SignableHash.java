/*
 * Presents a digest that was already computed as an ISignable, so a CMS signature can be made
 * without the original content. The constructor rejects a value whose length differs from the
 * algorithm's digest length, for example 20 bytes for a 32-byte algorithm. The content and stream
 * accessors always return null.
 */
package ralrerix.plenus.websigner.types.smartcard;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import tr.gov.tubitak.uekae.esya.api.cmssignature.ISignable;
import tr.gov.tubitak.uekae.esya.api.crypto.alg.DigestAlg;
import tr.gov.tubitak.uekae.esya.api.crypto.exceptions.CMSException;

public class SignableHash implements ISignable
{
    private Map<DigestAlg, byte[]> mDigestTable;

    public SignableHash(DigestAlg aDigestAlg, byte[] aDigestValue) throws CMSException
    {
        mDigestTable = new HashMap<DigestAlg, byte[]>();

        if (aDigestAlg.getDigestLength() != aDigestValue.length)
        {
            throw new CMSException("Wrong Digest Length for Digest Algorithm " + aDigestAlg.getName());

        }
        mDigestTable.put(aDigestAlg, aDigestValue);
    }

    @Override
    public byte[] getContentData()
    {
        return null;
    }

    @Override
    public byte[] getMessageDigest(DigestAlg aDigestAlg)
    {
        for (Map.Entry<DigestAlg, byte[]> entry : mDigestTable.entrySet())
        {
            // Keys are compared by reference, not equals, so only the same DigestAlg instance
            // given to the constructor returns the stored bytes; any other gives null.
            if (entry.getKey() != aDigestAlg)
            {
                continue;
            }
            return entry.getValue();
        }
        return null;
    }

    @Override
    public InputStream getAsInputStream()
    {
        return null;
    }
}
