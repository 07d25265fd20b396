/*
 * Opens resources bundled on the classpath by absolute path. Each getter returns a new stream that
 * the caller must close, or null when the resource is absent.
 */
package ralrerix.plenus.websigner.types.helpers;

import java.io.InputStream;

import tr.gov.tubitak.uekae.esya.api.certificate.validation.policy.PolicyReader;
import tr.gov.tubitak.uekae.esya.api.certificate.validation.policy.ValidationPolicy;
import tr.gov.tubitak.uekae.esya.api.common.ESYAException;

// Uygulamayla gelen kaynak dosyaları
public class ResourceUtil {
    public static InputStream getLogbackFile() {
        return get("/logback.xml");
    }

    // Lisans dosyası uygulamayla gelmez; yoksa null döner ve lisans doğrulaması başarısız olur.
    public static InputStream getLicense() {
        return get("/lisans/lisans.xml");
    }

    public static InputStream getSmartCardConfigFile() {
        return get("/config/smartcard-config.txt");
    }

    /**
     * Unlike the other getters, this one turns a missing policy file into an ESYAException instead
     * of returning null, and it hands the stream to PolicyReader to parse.
     */
    public static ValidationPolicy getPolicy() throws ESYAException {
        InputStream policy = get("/config/certval-policy.xml");
        if (policy == null) {
            throw new ESYAException("Doğrulama politikası dosyası bulunamadı.");
        }
        return PolicyReader.readValidationPolicy(policy);
    }

    private static InputStream get(String name) {
        // The leading slash in each name makes the lookup start at the classpath root rather than
        // in this package.
        return ResourceUtil.class.getResourceAsStream(name);
    }
}
