// Stand-in for the e-signature library (not the maker's code): reads the smart-card config, one
// card type name a line ('#' starts a comment).
package tr.gov.tubitak.uekae.esya.api.smartcard.config;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import tr.gov.tubitak.uekae.esya.api.smartcard.pkcs11.CardType;

public class SmartCardConfigParser {
    public List<CardType> readConfig(InputStream config) throws IOException {
        List<CardType> cardTypes = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(config, StandardCharsets.UTF_8))) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                line = line.trim();
                if (!line.isEmpty() && !line.startsWith("#")) {
                    cardTypes.add(new CardType(line));
                }
            }
        }
        return cardTypes;
    }
}
