/*
 * Turns a throwable's full printed stack trace, causes included, into a string for display.
 */
package ralrerix.plenus.websigner.types.helpers;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionHelper {
    public static String toString(Throwable throwable) {
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
