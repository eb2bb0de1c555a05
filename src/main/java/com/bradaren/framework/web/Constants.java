/*
 * Session attribute names for the logger and the database connection.
 */
package com.bradaren.framework.web;

public class Constants {
	
	public static final String SESSION_NAME_LOG = "logger";
	
	public static final String SESSION_NAME_DB_CONNECTION = "db_conn";
}
