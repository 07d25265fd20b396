/*
 * A process-wide single instance that holds the current settings and starts with defaults. The
 * field is volatile so that a replacement set on one thread is seen by all other threads.
 */
package ralrerix.plenus.websigner.types.helpers;

import ralrerix.plenus.websigner.types.dtos.WebSignerAppData;

// Uygulama ayarlarını tutar; ayarlar gelene kadar varsayılan ayarlar geçerlidir.
public class AppSession {
    private static final AppSession instance = new AppSession();
    private volatile WebSignerAppData signerAppData = new WebSignerAppData();

    public static AppSession getInstance() {
        return instance;
    }

    public WebSignerAppData getSignerAppData() {
        return signerAppData;
    }

    public void setSignerAppData(WebSignerAppData signerAppData) {
        this.signerAppData = signerAppData;
    }
}
