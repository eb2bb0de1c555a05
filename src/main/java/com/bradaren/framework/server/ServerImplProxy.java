/*
 * Logging wrapper for a service implementation. get() returns a dynamic proxy, and every call
 * through it is forwarded to the wrapped object. Each call is tagged with a random logid in the
 * MDC and emits one NOTICE line with elapsed time, method name, arguments, result, exception
 * message and any extra text from L. If the implementation is also a LogPrinter, it controls how
 * values are printed and how long they may be.
 */
package com.bradaren.framework.server;

import com.bradaren.framework.util.Formatter;
import com.bradaren.framework.util.L;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Random;

import org.slf4j.MDC;

public class ServerImplProxy implements InvocationHandler {
    private Object object;
    
    public ServerImplProxy(Object object) {
        this.object = object;
    }
    
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        Object ret = null;
        Throwable throwable = null;
        // Random per-call id placed in the MDC so every log line written during this call on this
        // thread can be correlated.
        long logid = Math.abs(new Random().nextLong());
        MDC.put("logid", "" + logid);
        long startTime = System.currentTimeMillis();
        try {
            ret = method.invoke(object, args);
        } catch (Throwable t) {
            // Unwraps the reflection wrapper so the caller sees the implementation's own
            // exception.
            throwable = (t instanceof InvocationTargetException) ? t.getCause() : t;
            throw throwable;
        } finally {
            long endTime = System.currentTimeMillis();

            LogPrinter lp = (object instanceof LogPrinter) ? ((LogPrinter)object) : null;

            // Non-positive limits fall back to defaults, e.g. maxRequestArgLength() returning 0
            // gives 800, applied to each argument separately, and a response limit of 0 gives
            // 1000.
            int reqArgLen = lp != null ? lp.maxRequestArgLength() : 0;
            if (reqArgLen <= 0)
                reqArgLen = 800;
            
            int resArgLen = lp != null ? lp.maxResponseArgLength() : 0;
            if (resArgLen <= 0)
                resArgLen = 1000;

            StringBuffer sb = new StringBuffer();
            if (args != null) {
                boolean first = true;
                for (Object arg : args) {
                    if (!first) {
                        sb.append(",");
                    } else {
                        first = false;
                    }
                    if (arg == null) {
                        sb.append("null");
                    } else {
                        String s = null;
                        try {
                            // A printArg that throws or returns null falls back to the argument's
                            // toString().
                            if (lp != null)
                                s = lp.printArg(arg);
                        } catch (Exception e) { }
                        if (s == null)
                            s = arg.toString();
                        sb.append(Formatter.shortcutString(s, reqArgLen));
                    }
                }
            }
            String res = null;
            try {
                // printArg also formats the return value, which is null when the call threw; a
                // null result is logged as "null".
                if (lp != null)
                    res = lp.printArg(ret);
            } catch (Exception e) { }
            if (res == null && ret != null)
                res = ret.toString();
            res = Formatter.shortcutString((res == null) ? "null" : res, resArgLen);

            // Extra text attached through L during the call is fetched and removed, so it cannot
            // spill into the next call on the same thread; it is capped at 500.
            String extra = L.getAndRemoveExtra();
            extra = Formatter.shortcutString((extra == null) ? "" : extra, 500);

            L.log.info("NOTICE: proctime[{}] invoke[{}({})] response[{}] throw[{}] extra[{}]",
                    endTime - startTime,
                    method.getName(), sb.toString(),
                    res,
                    (throwable == null) ? "" : throwable.getMessage(),
                    extra);
            // Clears the logid so later log lines on this pooled thread are not attributed to this
            // call.
            MDC.put("logid", null);
        }
        return ret;
    }

    /**
     * The proxy implements every interface declared directly on the wrapped object's class, using
     * that class's loader, and dispatches all their methods to invoke().
     */
    public Object get() {
        Class<?> cls = object.getClass();
        return Proxy.newProxyInstance(cls.getClassLoader(), cls.getInterfaces(), this);
    }
}
