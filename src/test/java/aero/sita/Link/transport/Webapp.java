package aero.sita.Link.transport;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Runs the webapp of src/main/webapp (its web.xml) in Jetty on a free port, with the test's classpath.
 */
class Webapp {

  static Server start() throws Exception {
    // Port 0 takes a free port. url() reads it back once the server has started.
    return start(new Server(0));
  }

  /** The webapp over HTTPS, with the key and certificate of the keystore given (password changeit). */
  static Server startHttps(String keyStore) throws Exception {
    SslContextFactory.Server ssl = new SslContextFactory.Server();
    ssl.setKeyStorePath(keyStore);
    ssl.setKeyStorePassword("changeit");
    Server server = new Server();
    // A connector with no port set also takes a free one on start.
    server.addConnector(new ServerConnector(server, ssl));
    return start(server);
  }

  private static Server start(Server server) throws Exception {
    WebAppContext context = new WebAppContext("src/main/webapp", "/");
    // Classes come from the test's classpath first, so the webapp uses the same classes as the
    // test.
    context.setParentLoaderPriority(true);
    server.setHandler(context);
    server.start();
    return server;
  }

  static String url(Server server, String path) {
    return "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + path;
  }
}
