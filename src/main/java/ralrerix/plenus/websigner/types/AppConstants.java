/*
 * Holds shared constants. The settings URL is read once, when the class loads, so later changes to
 * the property are not seen.
 */
package ralrerix.plenus.websigner.types;

public class AppConstants {
    public static final String contentTypeJson = "application/json; charset=UTF-8";

    // Ayar sunucusunun adresi; "websigner.settingsUrl" sistem özelliği ile değiştirilebilir.
    public static final String signerAppDataUrl = System.getProperty("websigner.settingsUrl", "http://localhost:8091/settings");
}
