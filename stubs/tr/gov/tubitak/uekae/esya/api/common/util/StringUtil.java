// Stand-in for the e-signature library (not the maker's code).
package tr.gov.tubitak.uekae.esya.api.common.util;

public class StringUtil {
    public static boolean isNullorEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
