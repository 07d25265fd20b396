// Stand-in for the e-signature library (not the maker's code). It cannot check the maker's
// licence, so it refuses every licence: the licence check stays in force.
package tr.gov.tubitak.uekae.esya.api.common.util;

import java.io.InputStream;

import tr.gov.tubitak.uekae.esya.api.common.ESYAException;

public class LicenseUtil {
    public static void setLicenseXml(InputStream licenseXml) throws ESYAException {
        throw new ESYAException("Lisans doğrulanamadı: bu kütüphane yerine geçen sürüm hiçbir lisansı kabul etmez.");
    }
}
