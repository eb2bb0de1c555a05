/*
 * Callback deciding whether a remote call, described by caller IP and port, may proceed.
 */
package com.bradaren.framework.server.thrift;

public interface RemoteCallFilter {
	public boolean doFilter(RemoteCallInfo info);
}
