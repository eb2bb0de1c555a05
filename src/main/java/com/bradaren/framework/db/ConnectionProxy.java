/*
 * Holds one JDBC connection and turns SQL text into SQLExecutor objects wrapped by
 * SQLExecutorProxy. The one-argument prepare asks for auto-close after an execute call. The
 * transaction methods act directly on the connection: beginTransaction turns auto-commit off, and
 * it stays off after commit or rollback until setAutoCommit(true) is called.
 */
package com.bradaren.framework.db;

import com.bradaren.framework.util.L;

import java.sql.Connection;
import java.sql.PreparedStatement;

public class ConnectionProxy {
	
	protected Connection connection = null;
	
	public ConnectionProxy(Connection conn){
		this.connection = conn;
	}
	
	public Connection getConnection(){
		return connection;
	}
	
	public SQLExecutor prepare(String sql) throws Exception{
		return this.prepare(sql, true);
	}
	public SQLExecutor prepare(String sql, boolean autoClose) throws Exception{
		PreparedStatement preparedStatement = this.connection.prepareStatement(sql);
		SQLExecutor executor = new SQLExecutor(preparedStatement);
		// The caller receives the cglib subclass rather than executor itself, so its
		// execute-prefixed calls pass through the interceptor.
		SQLExecutorProxy proxy = new SQLExecutorProxy(executor, autoClose);
		L.log.debug("execute sql [{}]", sql); 
		return proxy.getInstance();
	}
	
	public void beginTransaction() throws Exception{
		L.log.debug("begin transaction");
		connection.setAutoCommit(false);
	}
	
	public void setAutoCommit(boolean autoCommit) throws Exception{
		connection.setAutoCommit(autoCommit);
	}
	
	public void commit() throws Exception{
		try{
			L.log.debug("commit");
			connection.commit();
		}catch (Throwable e) {
			throw e;
		}
	}
	
	public void rollback() throws Exception{
		try{
			L.log.debug("rollback");
			connection.rollback();
		}catch (Throwable e) {
			throw e;
		}
	}

}
