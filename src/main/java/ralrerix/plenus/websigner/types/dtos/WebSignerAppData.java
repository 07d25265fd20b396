/*
 * Settings read from the settings server: the origins allowed to call the signer, and the current
 * app version for each operating system.
 */
package ralrerix.plenus.websigner.types.dtos;

import java.util.ArrayList;
import java.util.List;

public class WebSignerAppData {
    /**
     * Initialised here so that a fresh instance, or JSON without this key, gives an empty list
     * instead of null.
     */
    private List<String> allowedDomains = new ArrayList<>();
    private VersionNumbers versionNumbers = new VersionNumbers();

    public List<String> getAllowedDomains() {
        return allowedDomains;
    }

    public VersionNumbers getVersionNumbers() {
        return versionNumbers;
    }

    // İşletim sistemlerine göre uygulamanın güncel sürümleri
    public static class VersionNumbers {
        /**
         * The version strings default to empty for the same reason.
         */
        private String mac = "";
        private String windows = "";
        private String linux = "";

        public String getMac() {
            return mac;
        }

        public String getWindows() {
            return windows;
        }

        public String getLinux() {
            return linux;
        }
    }
}
