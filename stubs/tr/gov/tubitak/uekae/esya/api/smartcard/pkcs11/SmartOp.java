// Stand-in for the e-signature library (not the maker's code). A smart card is a device, so the
// stand-in's cards are PKCS#12 files: each *.p12 file in the folder named by the system property
// "smartcard.dir" is one card, in a reader named after the file (without ".p12"). Its certificates
// must be stored unencrypted, so that they can be listed without the PIN; the PIN is the file's
// password.
package tr.gov.tubitak.uekae.esya.api.smartcard.pkcs11;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import sun.security.pkcs11.wrapper.PKCS11Exception;

import tr.gov.tubitak.uekae.esya.api.common.util.bag.Pair;

public class SmartOp {
    public static final String CARDS_DIR_PROPERTY = "smartcard.dir";

    public static String[] getCardTerminals() throws SmartCardException {
        return cards().stream().map(SmartOp::readerName).toArray(String[]::new);
    }

    /** The reader's slot and a card type: stand-in cards carry no ATR, so the first configured type. */
    public static Pair<Long, CardType> getSlotAndCardType(String terminal) throws SmartCardException, PKCS11Exception, IOException {
        List<File> cards = cards();
        for (int slot = 0; slot < cards.size(); slot++) {
            if (readerName(cards.get(slot)).equals(terminal)) {
                return new Pair<>((long) slot, CardType.configured().get(0));
            }
        }
        throw new SmartCardException("Kart okuyucu bulunamadı: " + terminal);
    }

    static List<File> cards() throws SmartCardException {
        File folder = new File(System.getProperty(CARDS_DIR_PROPERTY, System.getProperty("user.home") + "/.websigner/cards"));
        File[] files = folder.listFiles((dir, name) -> name.endsWith(".p12"));
        if (files == null) {
            throw new SmartCardException("Kart okuyucu klasörü bulunamadı: " + folder);
        }
        Arrays.sort(files);
        return Arrays.asList(files);
    }

    private static String readerName(File card) {
        return card.getName().substring(0, card.getName().length() - ".p12".length());
    }
}
