// Stand-in for the e-signature library (not the maker's code): a session with a card.
package tr.gov.tubitak.uekae.esya.api.smartcard.pkcs11;

import java.security.cert.X509Certificate;
import java.util.List;

import tr.gov.tubitak.uekae.esya.api.common.crypto.BaseSigner;

public interface BaseSmartCard {
    void openSession(long slot) throws SmartCardException;

    boolean isSessionActive();

    void closeSession() throws SmartCardException;

    List<byte[]> getSignatureCertificates() throws SmartCardException;

    void login(String pin) throws SmartCardException, LoginException;

    BaseSigner getSigner(X509Certificate certificate, String algorithm) throws SmartCardException;

    void logout() throws SmartCardException;
}
