/*
 * Serves Echo with each Thrift server type and checks the answers, the notice log line, LogPrinter
 * formatting, failure handling and RemoteCallFilter. A root-logger appender copies every event
 * into LOG so that logged can search messages afterwards. call sets the server type, serves on a
 * free port in its own thread, makes one echo call through ClientImplProxy and always stops the
 * server. freePort and connect are also used by MainTest and WebTest.
 */
package com.bradaren.framework.server;

import static org.junit.Assert.*;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.AppenderBase;

import com.bradaren.example.echo.Echo;
import com.bradaren.framework.client.ClientImplProxy;
import com.bradaren.framework.server.thrift.RemoteCallFilter;
import com.bradaren.framework.server.thrift.RemoteCallInfo;
import com.bradaren.framework.util.Configure;
import com.bradaren.framework.util.L;

import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.thrift.TException;
import org.apache.thrift.transport.TTransportException;
import org.junit.Test;
import org.slf4j.LoggerFactory;

public class ServerTest {
    /** Every log event from now on, with its MDC taken on the logging thread. */
    public static final List<ILoggingEvent> LOG = new CopyOnWriteArrayList<ILoggingEvent>();

    static {
        AppenderBase<ILoggingEvent> appender = new AppenderBase<ILoggingEvent>() {
            @Override
            protected void append(ILoggingEvent e) {
                // Fixes the MDC and formatted message on the logging thread, so a later read from
                // the test thread still sees the server's logid.
                e.prepareForDeferredProcessing();
                LOG.add(e);
            }
        };
        appender.start();
        ((Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME)).addAppender(appender);
    }

    public static ILoggingEvent logged(String part) {
        for (ILoggingEvent e : LOG) {
            if (e.getFormattedMessage().contains(part)) {
                return e;
            }
        }
        // The first matching event is returned; if none matches, the test fails.
        throw new AssertionError("not logged: " + part);
    }

    public static int freePort() throws Exception {
        // Port 0 lets the system choose a port, and the socket is closed so the server can bind
        // that port.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    static ClientImplProxy<Echo.Client, Echo.Iface> connect(int port) throws Exception {
        // Retries every 100 ms while the server thread starts. The 101st failure rethrows, after
        // about ten seconds of waiting.
        for (int i = 0; ; i++) {
            try {
                return new ClientImplProxy<Echo.Client, Echo.Iface>(Echo.Client.class, "127.0.0.1", port, 1000);
            } catch (TTransportException e) {
                if (i == 100) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    /** Serves impl with the server type, calls echo once through ClientImplProxy, then stops. */
    static String call(String type, Echo.Iface impl, RemoteCallFilter filter, String text) throws Exception {
        // The server type goes into the shared configuration before the Server is built.
        Configure.getInstance().add("server", "server_type", type);
        int port = freePort();
        Server server = new Server(port, Echo.Processor.class, Echo.Iface.class, impl, filter);
        Thread serving = new Thread(server::start);
        serving.start();
        try {
            ClientImplProxy<Echo.Client, Echo.Iface> client = connect(port);
            try {
                return client.get().echo(text);
            } finally {
                client.close();
            }
        } finally {
            // stop runs in finally, so a failing call still shuts the server down. join waits at
            // most ten seconds.
            server.stop();
            serving.join(10000);
        }
    }

    static class Impl implements Echo.Iface {
        final AtomicInteger calls = new AtomicInteger();

        @Override
        public String echo(String text) throws TException {
            // The counter lets the filter tests prove that the implementation was never reached.
            calls.incrementAndGet();
            if ("boom".equals(text)) {
                throw new TException("boom");
            }
            // This text shows up in the notice line's extra[...] part.
            L.addExtra("seen=" + text);
            return "re:" + text;
        }
    }

    static class PrintingImpl extends Impl implements Echo.Iface, LogPrinter {
        @Override
        public String printArg(Object arg) {
            return "<" + arg + ">";
        }

        @Override
        public int maxRequestArgLength() {
            // Both limits are 0, and the test expects the arguments printed in full through
            // printArg.
            return 0;
        }

        @Override
        public int maxResponseArgLength() {
            return 0;
        }
    }

    @Test
    public void everyServerTypeAnswersAndLogsTheCall() throws Exception {
        for (String type : new String[] { "HsHaServer", "ThreadPoolServer", "ThreadedSelectorServer" }) {
            assertEquals("re:" + type, call(type, new Impl(), null, type));
            // The notice joins the call and its arguments, the response, the thrown message (empty
            // here) and the extra text. Its MDC carries a numeric logid.
            ILoggingEvent notice = logged("invoke[echo(" + type + ")] response[re:" + type + "] throw[] extra[seen=" + type + "]");
            assertTrue(notice.getMDCPropertyMap().get("logid").matches("\\d+"));
        }
    }

    @Test
    public void logPrinterFormatsTheNoticeLine() throws Exception {
        assertEquals("re:p", call("HsHaServer", new PrintingImpl(), null, "p"));
        logged("invoke[echo(<p>)] response[<re:p>]");
    }

    @Test
    public void failingCallKeepsItsOwnExceptionOnBothSides() throws Exception {
        try {
            // The server's TException reaches the client only as a transport failure. The notice
            // records a null response and throw[boom].
            call("HsHaServer", new Impl(), null, "boom");
            fail("call did not fail");
        } catch (TTransportException expected) {
        }
        logged("invoke[echo(boom)] response[null] throw[boom]");
    }

    @Test
    public void remoteCallFilterSeesTheClientAndMayReject() throws Exception {
        AtomicReference<RemoteCallInfo> seen = new AtomicReference<RemoteCallInfo>();
        // The filter gets the client's address before echo runs; returning true lets the call
        // through.
        assertEquals("re:ok", call("ThreadedSelectorServer", new Impl(), info -> {
            seen.set(info);
            return true;
        }, "ok"));
        assertEquals("127.0.0.1", seen.get().getIp());
        assertTrue(seen.get().getPort() > 0);

        RemoteCallFilter refuse = info -> false;
        RemoteCallFilter fail = info -> {
            throw new IllegalStateException("no");
        };
        // Refusing and throwing both reject the call. The client sees a transport error and the
        // implementation is never called.
        for (RemoteCallFilter filter : new RemoteCallFilter[] { refuse, fail }) {
            Impl impl = new Impl();
            try {
                call("ThreadedSelectorServer", impl, filter, "x");
                fail("call was not rejected");
            } catch (TTransportException expected) {
            }
            assertEquals(0, impl.calls.get());
        }
    }
}
