/*
 * Fetches the settings JSON with a plain GET from AppConstants.signerAppDataUrl and lets Gson map
 * it to the type given when the object was built. The reader is closed in every case, and any
 * network or parse failure is passed on to the caller.
 */
package ralrerix.plenus.websigner.types.helpers;

import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Type;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import ralrerix.plenus.websigner.types.AppConstants;

public class HttpClient<T> {
    private final Type responseType;

    public HttpClient(Type responseType) {
        this.responseType = responseType;
    }

    // Ayar sunucusundan uygulama ayarlarını getirir
    public T getSignerAppData() throws Exception {
        try (Reader reader = new InputStreamReader(new URL(AppConstants.signerAppDataUrl).openStream(), StandardCharsets.UTF_8)) {
            return new Gson().fromJson(reader, responseType);
        }
    }
}
