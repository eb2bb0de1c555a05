/*
 * Wraps a BaseService subclass in a CGLIB-generated subclass whose method calls all go through
 * intercept, which forwards each one to a separately constructed real instance. The static
 * factories fix a Mode for the proxy. In DB_USE_TRANSACTION the call runs inside a transaction on
 * the pool's current connection and is then committed or rolled back. In both DB modes
 * ConnectionPool.free is called afterwards. Any construction failure is logged and yields null, so
 * callers must check the result.
 */
package com.bradaren.framework.basic;

import com.bradaren.framework.db.ConnectionPool;
import com.bradaren.framework.db.ConnectionProxy;
import com.bradaren.framework.util.L;

import java.lang.reflect.Method;

import net.sf.cglib.proxy.Enhancer;
import net.sf.cglib.proxy.MethodInterceptor;
import net.sf.cglib.proxy.MethodProxy;

/**
 * <pre>
 * 设计原则:
 *      需要满足如下需求:
 *         1. service对db访问提供如下模式:
 *             a. 使用ConnectionProxy访问但是不使用事务
 *             b. 使用ConnectionProxy访问并使用事务
 * </pre>
 */
public class ServiceProxy implements MethodInterceptor
{
    /**
     * The mode is fixed for the life of a proxy, and NORMAL makes no pool calls at all.
     */
    public enum Mode
    {
        NORMAL, DB_NO_TRANSACTION, DB_USE_TRANSACTION,
    }
    
    public static <T extends BaseService> T create(Class<T> clazz)
    {
        return ServiceProxy.create(clazz, Mode.NORMAL);
    }
    
    public static <T extends BaseService> T createDbNoTransaction(Class<T> clazz)
    {
        return ServiceProxy.create(clazz, Mode.DB_NO_TRANSACTION);
    }
    
    public static <T extends BaseService> T createDbUseTransaction(Class<T> clazz)
    {
        return ServiceProxy.create(clazz, Mode.DB_USE_TRANSACTION);
    }
    
    /**
     * Any exception, for example from a class without an accessible no-argument constructor, is
     * logged and becomes a null return.
     */
    public static <T extends BaseService> T create(Class<T> clazz, Mode mode)
    {
        try
        {
            ServiceProxy sp = new ServiceProxy(clazz, mode);
            return sp.getInstance();
        }
        catch (Exception e)
        {
            L.log.warn(String.format("create service [%s] error", clazz), e);
            return null;
        }
    }
    
    private BaseService obj;
    
    private BaseService proxy;
    
    private Mode mode;
    
    private <T extends BaseService> ServiceProxy(Class<T> clazz, Mode mode) throws Exception
    {
        this.mode = mode;
        
        // The real target is a different object from the proxy, so intercepted calls run against
        // this instance's state, not the proxy's own fields.
        obj = clazz.newInstance();
        
        Enhancer enhancer = new Enhancer();
        enhancer.setSuperclass(clazz);
        // This interceptor is the only callback, so every overridable method of the generated
        // subclass is routed through intercept.
        enhancer.setCallback(this);
        
        proxy = (BaseService) enhancer.create();
    }
    
    public <T extends BaseService> T getInstance()
    {
        return (T) proxy;
    }
    
    @Override
    public Object intercept(Object proxyObj, Method method, Object[] args, MethodProxy methodProxy) throws Throwable
    {
        // finalize calls stop here, before any pool access or forwarding to the real instance.
        if ("finalize".equals(method.getName()))
        {
            return void.class.newInstance();
        }
        
        Object ret = null;
        
        L.log.debug("service proxy [{}] mode = [{}]", obj.getClass().getName(), mode);
        
        ConnectionProxy cp = null;
        
        try
        {
            if (Mode.DB_USE_TRANSACTION.equals(mode))
            {
                cp = ConnectionPool.getInstance().get();
            }
            
            if (Mode.DB_USE_TRANSACTION.equals(mode) && cp != null)
            {
                cp.beginTransaction();
            }
            
            // methodProxy.invoke runs the original method on obj rather than proxyObj, so the call
            // is not intercepted a second time.
            ret = methodProxy.invoke(obj, args);
            
            if (Mode.DB_USE_TRANSACTION.equals(mode))
            {
                boolean commit = true;
                
                // Only a Boolean result can veto the commit. A primitive false arrives boxed and
                // rolls back, and a Boolean-typed method returning null also rolls back. A void
                // method yields null, matches neither test and commits.
                if (ret instanceof Boolean || Boolean.class.equals(method.getReturnType()))
                {
                    Boolean result = true;
                    try
                    {
                        result = (Boolean) ret;
                    }
                    catch (Exception e)
                    {
                        // do nothing
                    }
                 
                    if (result == null || result.booleanValue() == false)
                    {
                        commit = false;
                    }
                }
                
                if (cp != null)
                {
                    if (commit)
                    {
                        cp.commit();
                    }
                    else
                    {
                        cp.rollback();
                    }
                }
            }
        }
        catch (Throwable e)
        {
            // An exception or error from the begin, the call or the commit rolls back in
            // transaction mode and is rethrown unchanged.
            if (Mode.DB_USE_TRANSACTION.equals(mode))
            {
                if (cp != null)
                {
                    cp.rollback();
                }
            }
            throw e;
        }
        finally
        {
            // This runs on success and on failure, after the commit or rollback above.
            if (Mode.DB_NO_TRANSACTION.equals(mode) || Mode.DB_USE_TRANSACTION.equals(mode))
            {
                ConnectionPool.getInstance().free();
            }
        }
        
        return ret;
    }
}
