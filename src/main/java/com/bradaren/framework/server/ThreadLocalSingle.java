/*
 * Process-wide singleton holding a single per-thread Object slot; set, get and remove act only on
 * the calling thread's value.
 */
package com.bradaren.framework.server;

public class ThreadLocalSingle {
    private static final ThreadLocalSingle instance =
        new ThreadLocalSingle();
    public static ThreadLocalSingle getInstance() {
        return instance;
    }
    
    private ThreadLocal<Object> tl = new ThreadLocal<Object>();
    
    private ThreadLocalSingle() {
    }
    
    public Object get() {
        return tl.get();
    }
    
    public void remove() {
        tl.remove();
    }
    
    public void set(Object o) {
        tl.set(o);
    }
}
