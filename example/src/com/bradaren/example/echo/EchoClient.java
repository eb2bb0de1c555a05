/*
 * Connects to the host and port given as the first two arguments, prints the echo of the third
 * argument or of an empty string, then closes.
 */
package com.bradaren.example.echo;

import com.bradaren.framework.client.ClientImplProxy;

/**
 * Calls echo once: arguments host, port, text.
 */
public class EchoClient {
    public static void main(String[] args) throws Exception {
        ClientImplProxy<Echo.Client, Echo.Iface> client =
                new ClientImplProxy<Echo.Client, Echo.Iface>(Echo.Client.class, args[0], Integer.parseInt(args[1]), 3000);
        try {
            System.out.println(client.get().echo(args.length > 2 ? args[2] : ""));
        } finally {
            client.close();
        }
    }
}
