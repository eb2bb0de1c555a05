/*
 * Thrift threaded selector server whose per-frame task is a WithRemoteInfoInvocation, so each
 * request gets the caller's IP and port in the MDC and passes the filter before it runs.
 */
package com.bradaren.framework.server.thrift;

import org.apache.thrift.server.AbstractNonblockingServer;
import org.apache.thrift.server.TThreadedSelectorServer;

public class WithRemoteInfoTThreadedSelectorServer extends
		TThreadedSelectorServer {

	protected RemoteCallFilter filter;

	public WithRemoteInfoTThreadedSelectorServer(Args args,
			RemoteCallFilter filter) {
		super(args);
		this.filter = filter;
	}

	/**
	 * The Thrift server calls this to get the task it runs for a frame; with a null filter every
	 * request goes straight to invoke.
	 */
	protected Runnable getRunnable(AbstractNonblockingServer.FrameBuffer frameBuffer) {
		return new WithRemoteInfoInvocation(frameBuffer, filter);
	}
}
