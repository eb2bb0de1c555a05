/*
 * Puts a cglib subclass in front of an SQLExecutor and forwards each call to the real executor.
 * When autoClose is set, any method whose name starts with "execute" closes that executor
 * afterwards, whether the call returned or threw.
 */
package com.bradaren.framework.db;

import com.bradaren.framework.util.L;

import java.lang.reflect.Method;
import java.sql.PreparedStatement;

import net.sf.cglib.proxy.Enhancer;
import net.sf.cglib.proxy.MethodInterceptor;
import net.sf.cglib.proxy.MethodProxy;

public class SQLExecutorProxy implements MethodInterceptor {
	private SQLExecutor	obj;
	private SQLExecutor	proxy;
	private boolean autoClose;

	public SQLExecutorProxy(SQLExecutor obj, boolean autoClose) {
		this.obj = obj;
		this.autoClose = autoClose;
		Enhancer enhancer = new Enhancer();
		enhancer.setSuperclass(this.obj.getClass());
		enhancer.setCallback(this);
		// The subclass is built through SQLExecutor's constructor that takes one
		// PreparedStatement, passing the same statement the wrapped executor holds.
		proxy = (SQLExecutor) enhancer.create(
				new Class[] { PreparedStatement.class }, new Object[] { obj.getPreparedStatement() });
	}

	public SQLExecutor getInstance() {
		return proxy;
	}

	public Object intercept(Object o, Method method, Object[] args,
			MethodProxy methodProxy) throws Throwable {

		Object ret = null;
		try {
			ret = methodProxy.invoke(obj, args);
		} finally {
			String methodName = method.getName();
			// Other calls, such as parameter setters, leave the executor open, so they must come
			// before the execute call.
			if(autoClose && methodName.startsWith("execute")){
				L.log.debug("close [{}] [{}]", obj.getClass().getName(), obj);
				obj.close();
			}
		}
		return ret;
	}
}
