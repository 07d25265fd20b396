/*
 * Shows modal error dialogs that block until they are closed. The expandable form puts a long
 * detail, such as a stack trace from ExceptionHelper, in a read-only wrapping text area that the
 * user can open.
 */
package ralrerix.plenus.websigner.types.helpers;

import javafx.scene.control.Alert;
import javafx.scene.control.TextArea;

public class AlertHelper {
    /**
     * JavaFX requires the Alert to be created and shown on its application thread.
     */
    public static void showErrorAlert(String message) {
        new Alert(Alert.AlertType.ERROR, message).showAndWait();
    }

    public static void showExpandableErrorAlert(String message, Exception exception) {
        showExpandableErrorAlert(message, ExceptionHelper.toString(exception));
    }

    // Hata detayı açılabilir alanda gösterilir
    public static void showExpandableErrorAlert(String message, String detail) {
        Alert alert = new Alert(Alert.AlertType.ERROR, message);
        TextArea textArea = new TextArea(detail);
        textArea.setEditable(false);
        textArea.setWrapText(true);
        alert.getDialogPane().setExpandableContent(textArea);
        alert.showAndWait();
    }
}
