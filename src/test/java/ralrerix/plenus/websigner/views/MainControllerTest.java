/*
 * Loads MainView.fxml with its MainController on a started JavaFX toolkit and checks how the view
 * reacts to the settings fetch from localhost:8091. Work on scene objects goes through onFx, which
 * runs it on the FX thread and waits for the answer; the test thread polls that way until a
 * condition holds. One test serves settings from SettingsServer and expects the main box and the
 * fetched domains in the session. The other has nothing on the port and expects an error dialog.
 */
package ralrerix.plenus.websigner.views;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ralrerix.plenus.websigner.types.dtos.WebSignerAppData;
import ralrerix.plenus.websigner.types.helpers.AppSession;

import settingsserver.SettingsServer;

/** The real view with MainController under the headless Monocle toolkit, with the settings stand-in on its default address. */
class MainControllerTest {
    @BeforeAll
    static void startToolkit() {
        // Starts the toolkit once for the class, because runLater needs it running.
        Platform.startup(() -> { });
    }

    /**
     * Runs the call on the FX thread and blocks for up to 20 seconds. An exception fails the
     * future, so get rethrows it wrapped, and a call that hangs ends in a TimeoutException.
     */
    private static <T> T onFx(Callable<T> call) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(call.call());
            } catch (Exception e) {
                result.completeExceptionally(e);
            }
        });
        return result.get(20, TimeUnit.SECONDS);
    }

    /** Loads the view, waits until the condition holds on the FX thread and closes the server again. */
    private static Parent showViewUntil(Predicate<Parent> shown) throws Exception {
        FXMLLoader loader = onFx(() -> {
            FXMLLoader fxmlLoader = new FXMLLoader(MainController.class.getResource("MainView.fxml"));
            fxmlLoader.load();
            return fxmlLoader;
        });
        try {
            Parent root = loader.getRoot();
            // Polls every 50 ms for at most 20 seconds, evaluating the condition on the FX thread
            // each time; the final assert turns a timeout into a failure.
            long deadline = System.currentTimeMillis() + 20000;
            while (!onFx(() -> shown.test(root)) && System.currentTimeMillis() < deadline) {
                Thread.sleep(50);
            }
            assertTrue(onFx(() -> shown.test(root)));
            return root;
        } finally {
            ((MainController) loader.getController()).stopServer();
        }
    }

    private static Optional<DialogPane> errorDialog() {
        // Alerts open in their own windows, so the first window whose root is a DialogPane is the
        // error shown.
        return Window.getWindows().stream().map(window -> window.getScene().getRoot())
                .filter(DialogPane.class::isInstance).map(DialogPane.class::cast).findFirst();
    }

    @Test
    void settingsFromTheSettingsServerReachTheSession(@TempDir Path folder) throws Exception {
        Path settings = Files.writeString(folder.resolve("settings.json"),
                "{\"allowedDomains\":[\"https://imza.example\"],\"versionNumbers\":{\"mac\":\"\",\"windows\":\"\",\"linux\":\"\"}}");
        // Port 8091 is the port of the default settings URL, so the controller fetches from this
        // server.
        HttpServer server = SettingsServer.start(settings, 8091);
        try {
            // The main box becoming visible marks a finished fetch, and the loader must be hidden
            // by then.
            Parent root = showViewUntil(view -> view.lookup("#vBoxMain").isVisible());
            assertFalse(root.lookup("#vBoxLoader").isVisible());
        } finally {
            server.stop(0);
        }
        // Checked after the server has stopped: the fetched domain list is now in the shared
        // session.
        assertEquals(List.of("https://imza.example"), AppSession.getInstance().getSignerAppData().getAllowedDomains());
    }

    @Test
    void anErrorIsShownAndTheLoaderStaysWhenTheSettingsServerIsDown() throws Exception {
        // Kept to show that a failed fetch leaves the very same settings object in the session.
        WebSignerAppData settings = AppSession.getInstance().getSignerAppData();
        Parent root = showViewUntil(view -> errorDialog().isPresent());
        DialogPane dialog = onFx(() -> errorDialog().get());
        assertEquals("Plenus Web Signer ayarları getirilemedi.", dialog.getContentText());
        // Closes the dialog by firing its OK button on the FX thread.
        Platform.runLater(() -> ((Button) dialog.lookupButton(ButtonType.OK)).fire());
        // After the failure the loader stays visible and the main box stays hidden.
        assertTrue(root.lookup("#vBoxLoader").isVisible());
        assertFalse(root.lookup("#vBoxMain").isVisible());
        assertSame(settings, AppSession.getInstance().getSignerAppData());
    }
}
