/*
 * Starts the JavaFX application WebSignerApp from a main class that is itself not an Application.
 */
package ralrerix.plenus.websigner;

import javafx.application.Application;

// JavaFX sınıf yolundan başlatılırken ana sınıf Application'dan türememeli.
public class Launcher {
    public static void main(String[] args) {
        Application.launch(WebSignerApp.class, args);
    }
}
