/*
 * Runs Main in a child JVM inside a temporary folder and checks that it serves Echo, writes its
 * pid and registers its address, then exits with 0 on termination. system.conf sets mod to t, so
 * the server and ns settings live in conf.t. ns.dir points the registration file into the
 * temporary folder.
 */
package com.bradaren.framework.server;

import static org.junit.Assert.*;

import com.bradaren.example.echo.Echo;
import com.bradaren.framework.client.ClientImplProxy;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MainTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
    }

    static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    @Test
    public void mainServesRegistersAndStopsOnTerm() throws Exception {
        File dir = tmp.getRoot();
        File registration = new File(dir, "ns/echo-test");
        int port = ServerTest.freePort();
        write(new File(dir, "system.conf"), "mod=t\n");
        write(new File(dir, "conf.t/server"), "runner=com.bradaren.example.echo.EchoRunner\nport=" + port + "\n");
        write(new File(dir, "conf.t/ns"), "regist_name=echo-test\n");
        // The child uses this JVM's class path and has the temporary folder as its working
        // directory, where the config files and the pid file sit. Its output goes to out.log.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "--add-opens", "java.base/java.lang=ALL-UNNAMED", "-Dns.dir=" + registration.getParent(),
                "-cp", System.getProperty("java.class.path"), Main.class.getName())
                .directory(dir).redirectErrorStream(true).redirectOutput(new File(dir, "out.log")).start();
        try {
            ClientImplProxy<Echo.Client, Echo.Iface> client = ServerTest.connect(port);
            assertEquals("echo: hi", client.get().echo("hi"));
            client.close();
            assertEquals(p.pid() + "", read(new File(dir, "pid")));
            assertTrue(read(registration).endsWith(":" + port));
        } finally {
            // destroy asks the process to terminate. Exit code 0 and the deleted registration file
            // show that shutdown ran its cleanup.
            p.destroy();
        }
        assertEquals(0, p.waitFor());
        assertFalse(registration.exists());
    }
}
