package com.bradaren.example.note;

import com.bradaren.framework.db.ConnectionPool;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Serves the webapp folder in Jetty: arguments port, webapp folder.
 */
public class NoteWebapp {
    public static Server start(int port, String webapp) throws Exception {
        // a service's own get() must see the connection its transaction began on
        ConnectionPool.getInstance().init(ConnectionPool.ConnectionMode.ONE_PER_SESSION);
        Server server = new Server(port);
        WebAppContext context = new WebAppContext(webapp, "/");
        context.setParentLoaderPriority(true);
        server.setHandler(context);
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]), args[1]).join();
    }
}
