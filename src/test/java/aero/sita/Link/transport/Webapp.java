package aero.sita.Link.transport;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Runs the webapp of src/main/webapp (its web.xml) in Jetty on a free port, with the test's classpath.
 */
class Webapp {

  static Server start() throws Exception {
    Server server = new Server(0);
    WebAppContext context = new WebAppContext("src/main/webapp", "/");
    context.setParentLoaderPriority(true);
    server.setHandler(context);
    server.start();
    return server;
  }

  static String url(Server server, String path) {
    return "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + path;
  }
}
