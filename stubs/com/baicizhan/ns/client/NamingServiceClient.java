/*
 * Stand-in for the naming service client, which no registry serves. start() registers the name
 * by writing a file named after it, holding host:port, into the directory named by the system
 * property ns.dir (default: "naming" under java.io.tmpdir); stop() removes that file.
 */
package com.baicizhan.ns.client;

import java.io.File;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class NamingServiceClient {
    private final File file;
    private final int port;

    public NamingServiceClient(String name, int port) {
        File dir = new File(System.getProperty("ns.dir", new File(System.getProperty("java.io.tmpdir"), "naming").getPath()));
        this.file = new File(dir, name);
        this.port = port;
    }

    public void start() throws Exception {
        file.getParentFile().mkdirs();
        String address = InetAddress.getLocalHost().getHostAddress() + ":" + port;
        Files.write(file.toPath(), address.getBytes(StandardCharsets.UTF_8));
    }

    public void stop() throws Exception {
        Files.deleteIfExists(file.toPath());
    }
}
