/*
 * Classifies the running operating system by substrings of os.name, which is lowercased and read
 * once when the class loads.
 */
package ralrerix.plenus.websigner.types.helpers;

public class OperatingSystem {
    private static final String OS = System.getProperty("os.name").toLowerCase();

    public static boolean isMac() {
        return OS.contains("mac");
    }

    public static boolean isWindows() {
        return OS.contains("win");
    }

    public static boolean isUnix() {
        return OS.contains("nix") || OS.contains("nux") || OS.contains("aix");
    }

    // macOS 11 (Big Sur) ve sonrası
    public static boolean isMacBigSurOrNewerVersion() {
        if (!isMac()) {
            return false;
        }
        // Takes the part of os.version before the first dot: 10.15.7 gives 10 and false, while
        // 14.2 gives 14 and true. A major part that is not a number returns false instead of
        // throwing.
        String major = System.getProperty("os.version").split("\\.")[0];
        return major.matches("\\d+") && Integer.parseInt(major) >= 11;
    }
}
