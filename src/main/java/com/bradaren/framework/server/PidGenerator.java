/*
 * Determines the JVM's process id and writes it as plain text to a pid file. The file goes under
 * system.dir, or under the working directory when that key is absent, and is named by
 * server.pid_file (default "pid"). Any failure is logged with the pid and rethrown, so Main aborts
 * startup.
 */
package com.bradaren.framework.server;

import com.bradaren.framework.util.Configure;
import com.bradaren.framework.util.L;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;

public class PidGenerator {
    public static int get() {
        int pid = 0;

        try {
            String name = ManagementFactory.getRuntimeMXBean().getName();
            // Relies on the runtime name having the form pid@host, as HotSpot reports it; if
            // parsing fails for any reason the method returns 0.
            pid = Integer.parseInt(name.split("@")[0]);
        } catch (Exception e) { }

        return pid;
    }

    public static void generate(Configure conf) throws Exception {
        int pid = get();
        try {
            String baseDir = conf.getValue("system", "dir");
            // An explicit but blank system.dir does not fall back to user.dir; it fails the check
            // below instead.
            if (baseDir == null)
                baseDir = System.getProperty("user.dir");
            if (baseDir == null || "".equals(baseDir.trim())) {
                L.log.warn("get base dir error");
                throw new Exception();
            }

            String filePath = conf.getValue("server", "pid_file", "pid");
            if (filePath == null || "".equals(filePath.trim())) {
                String msg = "get pid file error";
                L.log.warn(msg);
                throw new Exception(msg);
            }

            // A relative pid_file resolves against the base dir, e.g. dir=x with the default gives
            // x/pid; FileWriter truncates any existing file.
            File file = new File(baseDir, filePath);
            PrintWriter pw = null;
            try {
                pw = new PrintWriter(new FileWriter(file));
                pw.print(pid);
                pw.flush();
            } finally {
                if (pw != null) {
                    pw.close();
                }
            }

            L.log.info("generate pid [{}] file done", pid);
        } catch (Exception e) {
            L.log.error(String.format("generate pid [%d] file error", pid), e);
            throw e;
        }
    }

    public static void main(String[] args) {
        get();
    }
}
