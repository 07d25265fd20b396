/*
 * Runs an embedded Jetty server on localhost port 8090 that sends requests on /sign to
 * SignServlet. Call start before stop, because stop uses the server field that start assigns.
 */
package ralrerix.plenus.websigner.types.http;

import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JettyServer {

    private static Logger LOGGER = LoggerFactory.getLogger(JettyServer.class);
    Server server;

    public JettyServer() {
    }

    public void start() throws Exception {
        LOGGER.info("Starting JettyServer");

        server = new Server();
        ServerConnector connector = new ServerConnector(server);
        // Only this machine's pages reach the card: the server listens on loopback alone.
        connector.setHost("localhost");
        connector.setPort(8090);
        server.setConnectors(new Connector[]{connector});

        ServletHandler handler = new ServletHandler();
        // Jetty creates the SignServlet instance itself from the class, so the servlet needs a
        // public no-argument constructor.
        handler.addServletWithMapping(SignServlet.class, "/sign");
        server.setHandler(handler);

        server.start();

        LOGGER.info("JettyServer started");
    }

    public void stop() throws Exception {
        LOGGER.info("Stopping JettyServer");

        server.stop();

        LOGGER.info("JettyServer stopped");
    }


}
