/*
 * Answers with the text prefixed by "echo: ", so null gives "echo: null".
 */
package com.bradaren.example.echo;

public class EchoImpl implements Echo.Iface {
    @Override
    public String echo(String text) {
        return "echo: " + text;
    }
}
