/*
 * Boots a server process. Command-line key=value pairs are merged into the "system" configuration
 * section, and the Runner class named by server.runner is loaded. A pid file is then written, the
 * signal handlers are installed, and the process can optionally register with the naming service.
 * The runner is then driven through init and start. Whether start returns or anything throws,
 * close() stops the naming service and then stops and destroys the runner exactly once.
 * Termination signals reach the runner through handleStop, which lets a blocking start return so
 * that this shutdown path runs. The process always ends through System.exit(0).
 */
package com.bradaren.framework.server;

import com.baicizhan.ns.client.NamingServiceClient;
import com.bradaren.framework.util.Configure;
import com.bradaren.framework.util.L;

import sun.misc.Signal;
import sun.misc.SignalHandler;

public class Main {
    /**
     * Set once by loadRunner before any signal handler is registered, so CloseHandler and close()
     * can assume it is non-null.
     */
    private static Runner runner = null;
    private static NamingServiceClient nsClient = null;

    private static boolean stopped = false;

    public static void main(String[] args) throws Exception {
        try {
            L.log.info("Main starting...");

            // 命令行参数处理格式key=value
            if (args != null && args.length > 0) {
                for (String arg : args) {
                    String[] ss = arg.split("=");
                    // Each argument lands in the "system" section, e.g. dir=x makes system.dir
                    // equal x, which PidGenerator then uses as the base directory for the pid
                    // file.
                    Configure.getInstance().add("system", ss[0], ss[1]);
                }
            }

            // 装载runner
            loadRunner(Configure.getInstance().getValue("server", "runner"));
            L.log.info("load runner done.");

            // 生成pid文件
            PidGenerator.generate(Configure.getInstance());
            L.log.info("generate pid file done.");

            // 注册系统信号处理
            intercept(new CloseHandler(), "HUP", "INT", "QUIT", "ABRT", "TERM");
            intercept(new NullHandler(), "USR1", "USR2");
            L.log.info("register signal done.");

            // 注册到NS
            boolean regist = Configure.getInstance().getBooleanValue("ns", "regist_naming_service", true);
            if (regist) {
                int port = Configure.getInstance().getIntValue("server", "port");
                // Without ns.regist_name, the service registers under the package name of the
                // runner class.
                String naming = Configure.getInstance().getValue("ns", "regist_name", runner.getClass().getPackage().getName());
                nsClient = new NamingServiceClient(naming, port);
            }

            // The inner finally guarantees shutdown work even when init or start throws; the outer
            // finally still logs and exits if close itself fails.
            try {
                runner.init();
                L.log.info("runner init done.");

                if (nsClient != null) {
                    // The naming service is started after init succeeds and before start, which
                    // for Server blocks while serving.
                    nsClient.start();
                    L.log.info("start naming service done.");
                }

                runner.start();
            } finally {
                close();
            }
        } finally {
            L.log.info("Main stopped!");
            // Exits with status 0 on every path, including after an exception, and also ends any
            // non-daemon threads the runner left behind.
            System.exit(0);
        }
    }

    /**
     * Only interfaces declared directly on the class are checked, so a class that gets Runner from
     * a superclass or a sub-interface is rejected; the class also needs an accessible no-argument
     * constructor for newInstance.
     */
    private static void loadRunner(String runnerClass) throws Exception {
        Class<?> cls = Class.forName(runnerClass);
        if (cls == null)
            throw new ClassNotFoundException("runner class [" + runnerClass + "] not found");

        Class<?>[] interfaces = cls.getInterfaces();
        boolean found = false;
        if (interfaces != null) {
            for (Class<?> i : interfaces) {
                if (Runner.class.equals(i)) {
                    found = true;
                    break;
                }
            }
        }
        if (!found)
            throw new Exception("class [" + runnerClass + "] is not an instance of interface Runner");

        runner = (Runner) cls.newInstance();
    }

    /**
     * Each signal is registered on its own, so a name the JVM or OS refuses (for example one
     * already used by the JVM) only logs a warning and the remaining signals are still registered.
     */
    private static void intercept(SignalHandler handler, String... signals) {
        for (String s : signals) {
            try {
                Signal signal = new Signal(s);
                Signal.handle(signal, handler);
            } catch (Exception e) {
                L.log.warn("signal register error [{}]", e.getMessage());
            }
        }
    }

    // 什么都不做的signal处理
    private static class NullHandler implements SignalHandler {
        @Override
        public void handle(Signal signal) {
            L.log.info("handler [{}] received signal [{}]", this.getClass().getSimpleName(), signal);
        }
    }

    /**
     * Runs on the JVM's signal-dispatch thread; for Server, handleStop stops the Thrift server,
     * serve() returns, and main's finally then calls close().
     */
    private static class CloseHandler implements SignalHandler {
        @Override
        public void handle(Signal signal) {
            L.log.info("handler [{}] received signal [{}]", this.getClass().getSimpleName(), signal);
            runner.handleStop();
        }
    }

    /**
     * synchronized plus the stopped flag make repeated calls no-ops after the first completes.
     * Every step has its own try, so a failing naming-service stop or runner stop does not skip
     * destroy. The order is naming service first, then runner.stop, then runner.destroy.
     */
    private static synchronized void close() {
        if (stopped)
            return;

        try {
            if (nsClient != null) {
                nsClient.stop();
                L.log.info("stop naming service done.");
            }
        } catch (Exception e) {
            L.log.error("stop naming service error", e);
        }
        try {
            runner.stop();
            L.log.info("stop runner done.");
        } catch (Exception e) {
            L.log.error("stop runner error", e);
        }
        try {
            runner.destroy();
            L.log.info("destroy runner done.");
        } catch (Exception e) {
            L.log.error("destroy runner error", e);
        }
        stopped = true;
    }
}
