/*
 * JavaFX controller for the main window. initialize configures logback from a bundled resource,
 * starts the embedded Jetty server, shows the loader and starts GetSignerAppDataTask on a new
 * thread. The task calls getSignerAppDataCallback from that thread, and the callback moves to the
 * FX thread. There it compares the server's version numbers with the manifest version and may
 * offer a download. It then stores the data in AppSession and swaps the loader for the main panel.
 * stopServer is the shutdown hook for Jetty, and openLogsClicked opens the folder of the
 * configured log file.
 */
package ralrerix.plenus.websigner.views;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.FileAppender;
import ch.qos.logback.core.joran.spi.JoranException;
import ch.qos.logback.core.recovery.ResilientFileOutputStream;
import ch.qos.logback.core.rolling.RollingFileAppender;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.net.URI;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ralrerix.plenus.websigner.types.dtos.ServiceResult;
import ralrerix.plenus.websigner.types.dtos.WebSignerAppData;
import ralrerix.plenus.websigner.types.helpers.AlertHelper;
import ralrerix.plenus.websigner.types.helpers.AppSession;
import ralrerix.plenus.websigner.types.helpers.ExceptionHelper;
import ralrerix.plenus.websigner.types.helpers.OperatingSystem;
import ralrerix.plenus.websigner.types.helpers.ResourceUtil;
import ralrerix.plenus.websigner.types.http.JettyServer;
import ralrerix.plenus.websigner.types.listerners.services.GetSignerAppDataListener;
import ralrerix.plenus.websigner.types.smartcard.SmartCardManager;
import ralrerix.plenus.websigner.types.tasks.services.GetSignerAppDataTask;

import tr.gov.tubitak.uekae.esya.api.common.util.StringUtil;

public class MainController implements Initializable, GetSignerAppDataListener{
    private static Logger LOGGER = LoggerFactory.getLogger(MainController.class);
    private JettyServer jettyServer;

    @FXML
    private Label labelServerStatus;

    @FXML
    private Label labelTerminals;

    @FXML
    private Label labelVersionNumber;

    @FXML
    private VBox vBoxLoader;
    @FXML
    private VBox vBoxMain;
    @FXML
    private Label labelLoader;

    @FXML
    private void openLogsClicked() {
        final LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
        String logPath = "";
        // The inner break stops at the first file appender of each logger, but the outer loop goes
        // on. A later logger with a file appender therefore overwrites logPath, and the last one
        // found wins.
        for (ch.qos.logback.classic.Logger logger : loggerContext.getLoggerList()) {
            for(Iterator<Appender<ILoggingEvent>> i = logger.iteratorForAppenders(); i.hasNext();) {
                Appender<ILoggingEvent> appender = i.next();

                if (appender instanceof FileAppender){
                    logPath = ((ResilientFileOutputStream) ((FileAppender) appender).getOutputStream()).getFile().getParent();
                    break;
                } else if (appender instanceof RollingFileAppender){
                    logPath = ((ResilientFileOutputStream) ((RollingFileAppender) appender).getOutputStream()).getFile().getParent();
                    break;
                }
            }
        }

        // If no file appender is configured, clicking does nothing.
        if(StringUtil.isNullorEmpty(logPath)) return;

        if(Desktop.isDesktopSupported()) {
            File logFolder = new File(logPath);
            // Opened off the FX thread: on Linux, AWT's Desktop blocks the FX thread for good.
            new Thread(() -> {
                try {
                    Desktop.getDesktop().open(logFolder);
                } catch (IOException e) {
                    // This is thrown on the short-lived background thread. It ends only that
                    // thread and never reaches the UI.
                    throw new RuntimeException(e);
                }
            }).start();
        }
    }

    private void initLogback() {
        LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
        // Resetting drops the current configuration, so only the bundled file's appenders and
        // levels apply afterwards.
        context.reset();
        JoranConfigurator configurator = new JoranConfigurator();
        InputStream is_logconf = ResourceUtil.getLogbackFile();
        configurator.setContext(context);
        try {
            configurator.doConfigure(is_logconf);
        } catch (JoranException je) {
            AlertHelper.showExpandableErrorAlert("", je);
            System.err.println(je);
        }
        // The stream is closed whether or not configuration succeeded.
        try {
            is_logconf.close();
        } catch (IOException e) {
            AlertHelper.showExpandableErrorAlert("", e);
            System.err.println(e);
        }
    }

    public void initialize(URL url, ResourceBundle resourceBundle) {

        labelLoader.setText("Yükleniyor");
        // Logging is configured before Jetty starts, so server start errors go through the new
        // configuration.
        initLogback();
        vBoxLoader.setVisible(true);
        jettyServer = new JettyServer();
        // A Jetty start failure only changes the status label; the app data fetch below still
        // runs.
        try {
            jettyServer.start();
            labelServerStatus.setText("Çalışıyor");
        }
        catch (Exception e) {
            labelServerStatus.setText("Hata oluştu.");
            LOGGER.error(e.getMessage());
        }
        getSignerAppData();
    }
    private void getSignerAppData()
    {
        // The HTTP call runs off the FX thread so the window stays responsive while the loader is
        // shown.
        new Thread(new GetSignerAppDataTask(this)).start();
    }
    /**
     * Sets the version label as a side effect and returns the manifest's Implementation-Version,
     * which is null when the manifest lacks it. An exception, such as a null package, is logged
     * and gives "".
     */
    private String getVersionNumber() {
        try {
            Package mainPackage = MainController.class.getPackage();
            labelVersionNumber.setText(mainPackage.getImplementationVersion());
            return mainPackage.getImplementationVersion();
        }
        catch (Exception e) {
            LOGGER.error(ExceptionHelper.toString(e));
        }
        return "";
    }
    /**
     * The service result is cast to String[] and its length shown, so a result holding 2 names
     * reads as a count of 2. Errors show the service's own message instead.
     */
    private void getTerminals() {
        try {
            ServiceResult terminals = SmartCardManager.getInstance().getTerminals();
            if(terminals.hasError()) {
                labelTerminals.setText(terminals.getMessage());
            }
            else {
                labelTerminals.setText(((String[])terminals.getResult()).length + " adet akıllı kart bulundu.");
            }
        }
        catch (Exception e) {
            LOGGER.error(ExceptionHelper.toString(e));
        }
    }

    /**
     * The null check covers calls before initialize has created the server; stop failures are only
     * logged.
     */
    public void stopServer() {
        if (jettyServer != null) {
            try {
                jettyServer.stop();
            } catch (Exception e) {
                LOGGER.error(e.getMessage());
            }
        }
    }

    @Override
    public void getSignerAppDataCallback(WebSignerAppData result) {
        // The callback arrives on the task's thread, so every UI change is wrapped in runLater.
        Platform.runLater(()->{
            // On failure the loader stays visible and the main panel is never shown.
            if(result == null) {
                AlertHelper.showErrorAlert("Plenus Web Signer ayarları getirilemedi.");
                System.out.println("getSignerAppDataCallback01");
                return;
            }
            List<String> inputArguments = ManagementFactory.getRuntimeMXBean().getInputArguments();
            // The list's toString starts with "[", so a matching first argument is found at index
            // 1, not 0. For example, "[-agentlib:jdwp=...]" gives 1 and counts as debug.
            boolean isDebug = inputArguments.toString().indexOf("-agentlib:jdwp") > 0;
            if(!isDebug) {
                String downloadUri = "";
                // For example, if the server reports "1.2.0" for Mac and the manifest says
                // "1.1.0", the values differ and a download URI is set; equal values leave it
                // empty. Only the Mac and Windows branches can produce a non-empty URI.
                if(OperatingSystem.isMac()) {
                    if(!result.getVersionNumbers().getMac().isEmpty() && !result.getVersionNumbers().getMac().equals(getVersionNumber()))
                        downloadUri = "https://updates.example/signer/mac/Installer.pkg";
                }
                else if(OperatingSystem.isWindows()) {
                    if(!result.getVersionNumbers().getWindows().isEmpty() && !result.getVersionNumbers().getWindows().equals(getVersionNumber()))
                        downloadUri = "https://updates.example/signer/windows/Installer.msi";
                }
                else if(OperatingSystem.isUnix()) {
                    if(!result.getVersionNumbers().getLinux().isEmpty() && !result.getVersionNumbers().getLinux().equals(getVersionNumber()))
                        downloadUri = "";
                }
                if(!downloadUri.isEmpty()) {
                    Alert alert = new Alert(Alert.AlertType.CONFIRMATION, "Uygulamanın yeni sürümü mevcut indirmek için lütfen Tamam düğmesine tıklayınız.", ButtonType.OK, ButtonType.CANCEL);
                    // showAndWait blocks inside this runLater block, so storing the data and
                    // switching panels wait for the user's choice.
                    alert.showAndWait();
                    if (alert.getResult() == ButtonType.OK) {
                        try {
                            Desktop.getDesktop().browse(new URI(downloadUri));
                        }
                        catch (Exception e) {
                            // When the browser cannot be opened, the link is put in the alert's
                            // detail so the user can copy it.
                            AlertHelper.showExpandableErrorAlert("İndirme bağlantısı açılırken bir hata oluştu. Lütfen hata detayından indirme bağlantısını alınız.", "İndirme Bağlantısı : "+downloadUri+System.lineSeparator()+e.getMessage());
                        }
                    }
                }
            }
            // The data is stored whether the update was declined, skipped in debug, or accepted.
            AppSession.getInstance().setSignerAppData(result);
            vBoxLoader.setVisible(false);
            vBoxMain.setVisible(true);
            getTerminals();
            // Called again for its label side effect; in debug the comparisons above are skipped
            // and would otherwise leave the label unset.
            getVersionNumber();
        });
    }
}
