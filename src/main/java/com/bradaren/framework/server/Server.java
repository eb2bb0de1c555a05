/*
 * Runner that serves one Thrift service. On start, the implementation object is wrapped in a
 * logging proxy, the generated processor class is instantiated with it, and the server is built
 * through ServerCreator with the type named by server.server_type. It then serves on the calling
 * thread. stop may arrive from a signal thread at any time, so it works through volatile fields
 * that are shared with start.
 */
package com.bradaren.framework.server;

import com.bradaren.framework.server.thrift.RemoteCallFilter;
import com.bradaren.framework.util.Configure;
import com.bradaren.framework.util.L;

import org.apache.thrift.TProcessor;
import org.apache.thrift.server.TServer;

public class Server implements Runner {
    private int port = 0;
    private Class<?> processorClass = null;
    private Class<?> ifaceClass = null;
    private Object ifaceObj = null;

    /**
     * Written by start and read by stop on another thread, hence volatile.
     */
    private volatile TServer server;
    private volatile boolean stopping = false;

    private RemoteCallFilter filter;

    /**
     * These constructors take the port from server.port in the configuration.
     */
    public Server(Class<?> processorClass, Class<?> ifaceClass, Object ifaceObj) {
        this(Configure.getInstance().getIntValue("server", "port"),
                processorClass, ifaceClass, ifaceObj, null);
    }

    public Server(Class<?> processorClass, Class<?> ifaceClass, Object ifaceObj, RemoteCallFilter filter) {
        this(Configure.getInstance().getIntValue("server", "port"),
                processorClass, ifaceClass, ifaceObj, filter);
    }

    public Server(int port, Class<?> processorClass, Class<?> ifaceClass, Object ifaceObj) {
        this(port, processorClass, ifaceClass, ifaceObj, null);
    }

    public Server(int port, Class<?> processorClass, Class<?> ifaceClass, Object ifaceObj, RemoteCallFilter filter) {
        this.port = port;
        this.processorClass = processorClass;
        this.ifaceClass = ifaceClass;
        this.ifaceObj = ifaceObj;
        this.filter = filter;
    }

    @Override
    public void init() throws Exception {
    }

    @Override
    public void stop() {
        // A stop that comes before start() has created the server is kept in stopping.
        stopping = true;
        if (server != null)
            server.stop();
    }

    @Override
    public void start() {
        try {
            L.log.info("Server start at port[{}]", port);

            // Every service call then goes through ServerImplProxy, which logs timing, arguments
            // and result per call.
            ServerImplProxy proxy = new ServerImplProxy(ifaceObj);

            Object iface = proxy.get();
            // processorClass must have a public constructor taking ifaceClass, and ifaceClass must
            // be an interface declared directly on ifaceObj's class, because the proxy implements
            // only those interfaces.
            TProcessor tprocessor = (TProcessor)processorClass.getConstructor(ifaceClass).newInstance(iface);

            String serverType = Configure.getInstance().getValue("server", "server_type");

            // A missing or unrecognized server_type yields an HsHa server.
            server = new ServerCreator().create(serverType, tprocessor, port, filter);

            // Skips serving when stop ran while the server was being created; otherwise serve()
            // blocks until server.stop() is called.
            if (!stopping)
                server.serve();
        } catch (Exception e) {
            // Errors are logged rather than thrown, so start simply returns and Main proceeds to
            // close().
            L.log.error("Server start error!!!", e);
        }
    }

    @Override
    public void handleStop() {
        stop();
    }

   @Override
    public void destroy() {
    }
}
