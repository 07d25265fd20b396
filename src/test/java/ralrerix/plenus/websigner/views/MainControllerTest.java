package ralrerix.plenus.websigner.views;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;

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
        Platform.startup(() -> { });
    }

    /** Loads the view, waits for the main view to be shown and closes the server again. */
    private static void showMainView() throws Exception {
        CompletableFuture<FXMLLoader> loaded = new CompletableFuture<>();
        Platform.runLater(() -> {
            FXMLLoader loader = new FXMLLoader(MainController.class.getResource("MainView.fxml"));
            try {
                loader.load();
                loaded.complete(loader);
            } catch (Exception e) {
                loaded.completeExceptionally(e);
            }
        });
        FXMLLoader loader = loaded.get(20, TimeUnit.SECONDS);
        try {
            Parent root = loader.getRoot();
            long deadline = System.currentTimeMillis() + 20000;
            while (!root.lookup("#vBoxMain").isVisible() && System.currentTimeMillis() < deadline) {
                Thread.sleep(50);
            }
            assertTrue(root.lookup("#vBoxMain").isVisible());
            assertFalse(root.lookup("#vBoxLoader").isVisible());
        } finally {
            ((MainController) loader.getController()).stopServer();
        }
    }

    @Test
    void settingsFromTheSettingsServerReachTheSession(@TempDir Path folder) throws Exception {
        Path settings = Files.writeString(folder.resolve("settings.json"),
                "{\"allowedDomains\":[\"https://imza.example\"],\"versionNumbers\":{\"mac\":\"\",\"windows\":\"\",\"linux\":\"\"}}");
        HttpServer server = SettingsServer.start(settings, 8091);
        try {
            showMainView();
        } finally {
            server.stop(0);
        }
        assertEquals(List.of("https://imza.example"), AppSession.getInstance().getSignerAppData().getAllowedDomains());
    }

    @Test
    void theMainViewIsShownWhenTheSettingsServerIsDown() throws Exception {
        AppSession.getInstance().setSignerAppData(null);
        showMainView();
        WebSignerAppData settings = AppSession.getInstance().getSignerAppData();
        assertTrue(settings.getAllowedDomains().isEmpty());
    }
}
