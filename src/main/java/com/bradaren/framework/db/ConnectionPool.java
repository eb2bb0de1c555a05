/*
 * Hands out per-thread JDBC connections, keyed by pool name, after Proxool is configured once from
 * the file named under db/proxool_conf_file. get looks in a thread-local map first; on a miss it
 * opens a connection through DriverManager, using the name as the URL, and stores it. In
 * ONE_PER_FETCH mode, a get that finds a stored connection first frees everything the thread
 * holds, so every fetch after the first opens a new connection. In ONE_PER_SESSION mode the thread
 * reuses its connection until free() closes all of them and drops the map.
 */
package com.bradaren.framework.db;

import com.bradaren.framework.util.Configure;
import com.bradaren.framework.util.L;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.logicalcobwebs.proxool.ProxoolFacade;
import org.logicalcobwebs.proxool.configuration.PropertyConfigurator;

public class ConnectionPool {
	private static final ConnectionPool instance = new ConnectionPool();
	public static ConnectionPool getInstance(){
		return instance;
	}
	
	public static enum ConnectionMode{
		ONE_PER_FETCH,
		ONE_PER_SESSION;
	}
	
	private ThreadLocal<Map<String, ConnectionProxy>> tl = new ThreadLocal<>();
	private ConnectionMode mode = ConnectionMode.ONE_PER_FETCH; 
	
	public static final String DEFAULT_DB_NAME = "proxool.proxool-mysql";
	
	private ConnectionPool(){
		Configure conf = Configure.getInstance();
		try {
			// A configuration failure is caught and not rethrown, so the singleton is still
			// created and getInstance still returns it.
			PropertyConfigurator.configure(conf.getValue("db", "proxool_conf_file"));
		} catch (Exception e) {
			L.log.error("config data source error", e);
		}
	}

	public void init() throws Exception{
		this.init(ConnectionMode.ONE_PER_FETCH);
	}
	public void init(ConnectionMode mode) throws Exception{
		// mode is a single field shared by all threads, so init changes the policy for every later
		// get.
		this.mode = mode;
		L.log.info("ConnectionPool [mod = {}] inited!", this.mode);
	}
	
	public ConnectionMode getMode() {
		return mode;
	}
	
	public void destroy(){
		ProxoolFacade.shutdown(1);
		L.log.info("ConnectionPool destroyed!");
	}

	public ConnectionProxy get() throws Exception{
		return get(DEFAULT_DB_NAME);
	}
	public ConnectionProxy get(String name) throws Exception{
		Connection connection = null;
		try {
			ConnectionProxy cp = getConnectionProxy(name);
			// Example: a thread calls get("p") twice in ONE_PER_FETCH mode. The first call stores
			// a new proxy. The second finds it, and free() closes it and empties the thread's map,
			// so the next lookup misses and a new connection is opened.
			if(ConnectionMode.ONE_PER_FETCH.equals(mode) && cp != null){
				this.free();
			}
			// The lookup is repeated because free() may have removed the thread's whole map.
			cp = getConnectionProxy(name);
			if(cp != null){
				connection = cp.connection;
				return cp;
			}
			Connection conn = DriverManager.getConnection(name);
			cp = new ConnectionProxy(conn);
			this.setConnectionProxy(name, cp);
			connection = cp.connection;
			return cp;
		}finally{
			// connection is still null here when opening fails, so the debug line prints null in
			// that case.
			L.log.debug("get connection [{}] from pool [mode={}]", connection, this.mode);
		}
	}
	
	private ConnectionProxy getConnectionProxy(String name){
		Map<String, ConnectionProxy> map = tl.get();
		return map != null?map.get(name):null;
	}
	
	private void setConnectionProxy(String name, ConnectionProxy connectionProxy){
		Map<String, ConnectionProxy> map = tl.get();
		if(map == null){
			map = new HashMap<String, ConnectionProxy>();
			tl.set(map);
		}
		map.put(name, connectionProxy);
	}
	
	//free掉
	public void free(){
		Map<String, ConnectionProxy> map = this.tl.get();
		// The thread-local is removed before any close runs, so the thread starts empty on its
		// next get even if a close fails.
		tl.remove();
		if(map != null){
			for (Map.Entry<String, ConnectionProxy> entry : map.entrySet()) {
				ConnectionProxy cp = entry.getValue();
				L.log.debug("free connection [{}] to pool [mode={}]", cp != null?cp.connection:"null", this.mode);
				if(cp != null){
					try {
						// A SQLException from one connection only produces a warning, so the loop
						// still closes the rest.
						cp.connection.close();
					} catch (SQLException e) {
						L.log.warn("close connection error", e);
					}
				}
			}
			map.clear();
		}
	}
	
	/**
	 * Prints the current call stack to standard output, one frame per line.
	 */
	protected static void printStackTrace() {  
        StackTraceElement[] stackElements = new Throwable().getStackTrace();  
        if (stackElements != null) {  
            for (int i = 0; i < stackElements.length; i++) {  
                System.out.println("" + stackElements[i]);
            }    
        }    
	}   
}
