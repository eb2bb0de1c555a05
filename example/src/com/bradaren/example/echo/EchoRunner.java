package com.bradaren.example.echo;

import com.bradaren.framework.server.Runner;
import com.bradaren.framework.server.Server;

/**
 * The runner that server.runner names: serves Echo on server.port.
 */
public class EchoRunner extends Server implements Runner {
    public EchoRunner() {
        super(Echo.Processor.class, Echo.Iface.class, new EchoImpl());
    }
}
