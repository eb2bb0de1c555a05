/*
 * Wraps a Thrift service client in a JDK dynamic proxy so that each interface call is timed and
 * reported. The constructor builds a socket inside a framed transport and creates the client
 * reflectively through its single-TProtocol constructor. It then opens the transport and proxies
 * the interfaces of the concrete client class. Callers use get() for calls and call close() when
 * done. invoke forwards each call to the one shared client and composes the notice line in a
 * finally block, so the line covers calls that return and calls that throw.
 */
package com.bradaren.framework.client;

import com.bradaren.framework.util.Formatter;
import com.bradaren.framework.util.L;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.apache.thrift.TServiceClient;
import org.apache.thrift.protocol.TCompactProtocol;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolFactory;
import org.apache.thrift.transport.TFramedTransport;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransport;

/**
 * 代理类，用于记录日志
 */
public class ClientImplProxy<T extends TServiceClient, Iface> implements InvocationHandler {
	
	private T obj;
	private Iface proxy;
	private boolean printLog;
	
	public ClientImplProxy(Class<T> clazz, String ip, int port, int connectTimeout) throws Exception{
		this(clazz, ip, port, connectTimeout, true, new TCompactProtocol.Factory());
	}
	
	public ClientImplProxy(Class<T> clazz, String ip, int port, int connectTimeout, boolean printLog) throws Exception{
		this(clazz, ip, port, connectTimeout, printLog, new TCompactProtocol.Factory());
	}
	
	public ClientImplProxy(Class<T> clazz, String ip, int port, int connectTimeout, boolean printLog, TProtocolFactory protocolFactory) throws Exception {
		this.printLog = printLog;
		
		TSocket socket = new TSocket(ip, port, connectTimeout);//参1是ip,参2是端口,参3是时间
        TTransport transport = new TFramedTransport(socket);
        TProtocol prot = protocolFactory.getProtocol(transport);
		// The client class must declare a public constructor taking one TProtocol. If that lookup
		// or the later open() throws, the exception propagates and no proxy is built.
		Constructor<T> con = clazz.getConstructor(TProtocol.class);
		obj = con.newInstance(prot);
		prot.getTransport().open();
		
		Class<?> cls = obj.getClass();
		// The handler is this instance, so every call on the proxy arrives in invoke below.
		proxy = (Iface)Proxy.newProxyInstance(cls.getClassLoader(), cls.getInterfaces(), this);
	}
	
	public Iface get(){
		return proxy;
	}
	
	public void close(){
		if(obj != null){
			// Only the input protocol's transport is closed. With the constructor above, the
			// client gets one protocol, and the input and output share the same framed transport.
			TProtocol protocol = obj.getInputProtocol();
			if(protocol != null){
				TTransport transport = protocol.getTransport();
				if(transport != null && transport.isOpen()){
					transport.close();
				}
			}
		}
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable{
		Object ret = null;
		Throwable throwable = null;
		long startTime = System.currentTimeMillis();
		try{
			ret = method.invoke(obj, args);
		}catch (Throwable t) {
			// the call's own exception, not reflection's wrapper, is logged and reaches the caller
			throwable = (t instanceof InvocationTargetException) ? t.getCause() : t;
			throw throwable;
		}finally{
			long endTime = System.currentTimeMillis();
			StringBuffer sb = new StringBuffer();
			// Example: args (7, null) become "7,null". Each non-null argument is passed through
			// Formatter.shortcutString with a limit of 80.
			if(args != null){
				boolean first = true;
				for(Object arg:args){
					if(!first){
						sb.append(",");
					}else{
						first = false;
					}
					
					if(arg == null){
						sb.append("null");
					}else{
						sb.append(Formatter.shortcutString(arg.toString(), 80));
					}
				}
			}
			if(printLog){
				// On a thrown call ret is still null, so the line shows response[null] with the
				// cause's message in throw[].
				String res = Formatter.shortcutString(ret == null?"null":ret.toString(), 200);
				L.log.info("NOTICE: proctime[{}] invoke[{}({})] response[{}] throw[{}]", 
						endTime-startTime, method.getName(), sb.toString(), res, throwable == null?"":throwable.getMessage());
			}
		}
		return ret;
	}
	
	public static void main(String[] args) throws Exception {
		
		
	}
}
