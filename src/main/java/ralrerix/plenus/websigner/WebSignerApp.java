/*
 * Builds the main window from MainView.fxml, then titles and shows it. Hiding the window calls the
 * controller's stopServer, so the server ends with the window.
 */
package ralrerix.plenus.websigner;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.stage.Stage;

import ralrerix.plenus.websigner.views.MainController;

public class WebSignerApp extends Application {
    @Override
    public void start(Stage stage) throws Exception {
        FXMLLoader loader = new FXMLLoader(MainController.class.getResource("MainView.fxml"));
        stage.setScene(new Scene(loader.load()));
        stage.setTitle("Plenus Web Signer");
        // The controller exists only after load() has run, so this call must follow the load
        // above.
        MainController controller = loader.getController();
        stage.setOnHidden(event -> controller.stopServer());
        stage.show();
    }
}
