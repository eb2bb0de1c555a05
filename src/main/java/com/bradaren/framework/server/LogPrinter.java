/*
 * A service implementation can provide this hook to control how ServerImplProxy prints and
 * truncates its logged call arguments and results.
 */
package com.bradaren.framework.server;

public interface LogPrinter {
    String printArg(Object arg);
    int maxRequestArgLength();
    int maxResponseArgLength();
}
