// Stand-in for the e-signature library (not the maker's code): a card that is a PKCS#12 file (see
// SmartOp). Three wrong PINs in a row lock the card while the program runs; the right PIN before
// then resets the count.
package tr.gov.tubitak.uekae.esya.api.smartcard.pkcs11;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tr.gov.tubitak.uekae.esya.api.common.ESYAException;
import tr.gov.tubitak.uekae.esya.api.common.crypto.BaseSigner;

public class P11SmartCard implements BaseSmartCard {
    private static final int PIN_TRIES = 3;
    private static final Map<File, Integer> wrongPins = new HashMap<>();

    private File card;
    private KeyStore keyStore;
    private char[] pin;

    /**
     * The card type is ignored here; in the library it chooses the PKCS#11 module that the session
     * talks to.
     */
    public P11SmartCard(CardType cardType) {
    }

    @Override
    public void openSession(long slot) throws SmartCardException {
        List<File> cards = SmartOp.cards();
        if (slot < 0 || slot >= cards.size()) {
            throw new SmartCardException("Slot bulunamadı: " + slot);
        }
        card = cards.get((int) slot);
    }

    @Override
    public boolean isSessionActive() {
        return card != null;
    }

    @Override
    public void closeSession() throws SmartCardException {
        logout();
        card = null;
    }

    @Override
    public List<byte[]> getSignatureCertificates() throws SmartCardException {
        try {
            KeyStore publicObjects = load(null);
            List<byte[]> certificates = new ArrayList<>();
            for (String alias : Collections.list(publicObjects.aliases())) {
                Certificate certificate = publicObjects.getCertificate(alias);
                if (certificate != null) {
                    certificates.add(certificate.getEncoded());
                }
            }
            return certificates;
        } catch (IOException | GeneralSecurityException e) {
            throw new SmartCardException("Kart okunamadı.", e);
        }
    }

    @Override
    public void login(String pin) throws SmartCardException, LoginException {
        synchronized (wrongPins) {
            int wrong = wrongPins.getOrDefault(card, 0);
            if (wrong >= PIN_TRIES) {
                throw new LoginException("PIN bloke.", false, true);
            }
            try {
                keyStore = load(pin.toCharArray());
            } catch (IOException e) {
                if (!(e.getCause() instanceof UnrecoverableKeyException)) {
                    throw new SmartCardException("Kart okunamadı.", e);
                }
                wrongPins.put(card, ++wrong);
                throw new LoginException("Yanlış PIN.", wrong == PIN_TRIES - 1, wrong >= PIN_TRIES);
            } catch (GeneralSecurityException e) {
                throw new SmartCardException("Kart okunamadı.", e);
            }
            wrongPins.remove(card);
            this.pin = pin.toCharArray();
        }
    }

    @Override
    public BaseSigner getSigner(X509Certificate certificate, String algorithm) throws SmartCardException {
        if (keyStore == null) {
            throw new SmartCardException("Karta giriş yapılmadı.");
        }
        PrivateKey key;
        try {
            key = (PrivateKey) keyStore.getKey(keyStore.getCertificateAlias(certificate), pin);
        } catch (GeneralSecurityException e) {
            throw new SmartCardException("Özel anahtar alınamadı.", e);
        }
        if (key == null) {
            throw new SmartCardException("Sertifikanın özel anahtarı kartta yok.");
        }
        return new BaseSigner() {
            @Override
            public String getAlgorithmName() {
                return algorithm;
            }

            @Override
            public byte[] sign(byte[] data) throws ESYAException {
                try {
                    Signature signature = Signature.getInstance(algorithm);
                    signature.initSign(key);
                    signature.update(data);
                    return signature.sign();
                } catch (GeneralSecurityException e) {
                    throw new ESYAException("İmzalanamadı.", e);
                }
            }
        };
    }

    @Override
    public void logout() throws SmartCardException {
        keyStore = null;
        pin = null;
    }

    private KeyStore load(char[] password) throws IOException, GeneralSecurityException {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(card)) {
            store.load(in, password);
        }
        return store;
    }
}
