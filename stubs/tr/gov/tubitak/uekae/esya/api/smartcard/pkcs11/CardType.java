// Stand-in for the e-signature library (not the maker's code): a card type from the config.
package tr.gov.tubitak.uekae.esya.api.smartcard.pkcs11;

import java.util.ArrayList;
import java.util.List;

public class CardType {
    private static List<CardType> configured = new ArrayList<>();

    private final String name;

    public CardType(String name) {
        this.name = name;
    }

    public static void applyCardTypeConfig(List cardTypes) {
        configured = new ArrayList<>(cardTypes);
    }

    static List<CardType> configured() {
        return configured;
    }
}
