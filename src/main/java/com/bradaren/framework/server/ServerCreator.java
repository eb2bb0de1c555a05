/*
 * Builds a Thrift TServer of the requested kind, listening on the given port. The kind is HsHa
 * (also used when the name matches nothing), a thread pool, or a threaded selector. All three
 * kinds use framed transport and, by default, the compact protocol, so clients must match both.
 * Thread counts and buffer limits come from the "server" configuration section, with defaults
 * applied in code.
 */
package com.bradaren.framework.server;

import com.bradaren.framework.server.thrift.RemoteCallFilter;
import com.bradaren.framework.server.thrift.WithRemoteInfoTThreadedSelectorServer;
import com.bradaren.framework.util.Configure;
import com.bradaren.framework.util.L;

import java.net.Socket;

import org.apache.thrift.TProcessor;
import org.apache.thrift.TProcessorFactory;
import org.apache.thrift.protocol.TCompactProtocol;
import org.apache.thrift.protocol.TProtocolFactory;
import org.apache.thrift.server.THsHaServer;
import org.apache.thrift.server.TServer;
import org.apache.thrift.server.TThreadPoolServer;
import org.apache.thrift.server.TThreadedSelectorServer;
import org.apache.thrift.transport.TFramedTransport;
import org.apache.thrift.transport.TNonblockingServerSocket;
import org.apache.thrift.transport.TNonblockingServerTransport;
import org.apache.thrift.transport.TServerSocket;
import org.apache.thrift.transport.TServerTransport;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransport;
import org.slf4j.MDC;

public class ServerCreator {
    public TServer create(String name, TProcessor tprocessor, int port, RemoteCallFilter filter) throws Exception {
        // Compact protocol is the default; callers needing another protocol use the overload
        // below.
        return create(name, tprocessor, port, filter, new TCompactProtocol.Factory());
    }
    
    public TServer create(String name, TProcessor tprocessor, int port, RemoteCallFilter filter, TProtocolFactory protocolFactory) throws Exception {
        TServer ret = null;
        // Names are compared exactly and case-sensitively, e.g. "threadpoolserver" or null falls
        // through to the HsHa default below.
        if ("HsHaServer".equals(name)) {
            ret = getHsHaServer(tprocessor, port, filter, protocolFactory);
        } else if ("ThreadPoolServer".equals(name)) {
            ret = getThreadPoolServer(tprocessor, port, filter, protocolFactory);
        } else if ("ThreadedSelectorServer".equals(name)) {
            ret = getThreadedSelectorServer(tprocessor, port, filter, protocolFactory);
        }
        if (ret == null)
            ret = getHsHaServer(tprocessor, port, filter, protocolFactory);
        L.log.info("server[{}] created", ret.getClass().getSimpleName());
        return ret;
    }

    /**
     * Non-blocking server whose processor factory hands out the same single processor instance for
     * every connection.
     */
    private TServer getHsHaServer(TProcessor tprocessor, int port, RemoteCallFilter filter, TProtocolFactory protocolFactory) throws Exception {
        TNonblockingServerSocket socket = new TNonblockingServerSocket(port);
        THsHaServer.Args arg = new THsHaServer.Args(socket);
        arg.protocolFactory(protocolFactory);
        arg.transportFactory(new TFramedTransport.Factory());
        arg.processorFactory(new TProcessorFactory(tprocessor));
        return new THsHaServer(arg);
    }

    private TServer getThreadPoolServer(TProcessor tprocessor, int port, RemoteCallFilter filter, TProtocolFactory protocolFactory) throws Exception {
        TServerTransport serverTransport = new TServerSocket(port);
        TThreadPoolServer.Args ttpsArgs = new TThreadPoolServer.Args(serverTransport);
        // Before framing each accepted socket, stores the client's IP under MDC key "ip" on the
        // thread that calls getTransport, so log lines written on that thread carry it. The
        // wrapped transport resets the key to an empty string when the connection closes, so the
        // value does not stay on a reused pool thread.
        ttpsArgs.inputTransportFactory(new TFramedTransport.Factory() {
            public TTransport getTransport(TTransport base) {
                if (base instanceof TSocket) {
                    Socket socket = ((TSocket) base).getSocket();
                    if(socket != null) {
                        String remoteAddr = socket.getInetAddress().getHostAddress();
                        MDC.put("ip", remoteAddr);
                    }
                }
                return new TFramedTransport(base) {
                    @Override
                    public void close() {
                        MDC.put("ip", "");
                        super.close();
                    }
                };
            }
        });
        // Only input transports record the IP; output uses a plain framed transport.
        ttpsArgs.outputTransportFactory(new TFramedTransport.Factory());
        ttpsArgs.processor(tprocessor);
        // Pool size defaults to 10 minimum and 1000 maximum threads; each live connection occupies
        // one worker.
        ttpsArgs.minWorkerThreads(Configure.getInstance().getIntValue("server", "threadpool_min_worker_threads", 10));
        ttpsArgs.maxWorkerThreads(Configure.getInstance().getIntValue("server", "threadpool_max_worker_threads", 1000));
        ttpsArgs.protocolFactory(protocolFactory);
        return new TThreadPoolServer(ttpsArgs);
    }

    private TServer getThreadedSelectorServer(TProcessor tprocessor, int port, RemoteCallFilter filter, TProtocolFactory protocolFactory) throws Exception {
        TNonblockingServerTransport serverTransport = new TNonblockingServerSocket(port);
        TThreadedSelectorServer.Args tArgs = new TThreadedSelectorServer.Args(serverTransport);
        // Defaults to Integer.MAX_VALUE bytes, i.e. effectively no cap on a single frame's read
        // buffer unless configured.
        tArgs.maxReadBufferBytes = Configure.getInstance().getIntValue("server", "threadselectorserver_max_read_buffer_bytes", Integer.MAX_VALUE);
        // Both selector and worker thread counts default to 10.
        tArgs.selectorThreads(Configure.getInstance().getIntValue("server", "threadselectorserver_selector_threads", 10));
        tArgs.workerThreads(Configure.getInstance().getIntValue("server", "threadselectorserver_worker_threads", 10));
        tArgs.processor(tprocessor);
        tArgs.protocolFactory(protocolFactory);
        // This kind is the only one that receives the RemoteCallFilter.
        return new WithRemoteInfoTThreadedSelectorServer(tArgs, filter);
    }
}
