/*
 * Wraps a Thrift nonblocking frame buffer in a task that reads the client's IP and port, puts them
 * into the SLF4J MDC as "ip" and "port", and asks an optional RemoteCallFilter whether to proceed.
 * If the filter allows the call, the task invokes the frame buffer; if not, it closes the frame
 * buffer and throws. The client address is read from the frame buffer's private trans_ field,
 * which is located once by reflection when the class loads.
 */
package com.bradaren.framework.server.thrift;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.concurrent.RejectedExecutionException;

import org.apache.thrift.server.AbstractNonblockingServer;
import org.apache.thrift.transport.TNonblockingSocket;
import org.slf4j.MDC;

class WithRemoteInfoInvocation implements Runnable {
	private static Field transField;
	private final AbstractNonblockingServer.FrameBuffer frameBuffer;
	private final RemoteCallFilter filter;

	static {
		try {
			Field[] fs = AbstractNonblockingServer.FrameBuffer.class.getDeclaredFields();
			for (int i = 0; fs != null && i < fs.length; i++) {
				Field f = fs[i];
				if ("trans_".equals(f.getName())) {
					transField = f;
					transField.setAccessible(true);
					break;
				}
			}
		} catch (Exception e) {
		}
	}

	public WithRemoteInfoInvocation(AbstractNonblockingServer.FrameBuffer frameBuffer,
			RemoteCallFilter filter) {
		this.frameBuffer = frameBuffer;
		this.filter = filter;
	}

	@Override
	public void run() {
		RemoteCallInfo info = getRemoteIpAndPort();
		// The MDC is filled before the filter runs, so anything the filter logs already carries
		// the caller's address.
		MDC.put("ip", info != null ? info.getIp() : null);
		MDC.put("port", info != null ? (info.getPort() + "") : null);
		if (filter != null) {
			boolean res = false;
			String msg = null;
			// A filter that throws counts as a rejection, and its message is copied into the
			// exception text.
			try {
				res = filter.doFilter(info);
			} catch (Throwable t) {
				msg = t.getMessage();
			}
			if (!res) {
				// Closing first means a rejected frame is never invoked and its connection is not
				// left open.
				frameBuffer.close();
				throw new RejectedExecutionException(String.format(
						"request reject by [%s] msg[%s]!",
						filter.getClass().getName(), (msg != null ? msg : "")));
			}
		}
		frameBuffer.invoke();
	}

	/**
	 * Returns an object in every case; any failure along the way leaves the IP null and the port
	 * 0.
	 */
	private RemoteCallInfo getRemoteIpAndPort() {
		String remoteIp = null;
		int remotePort = 0;
		try {
			Object obj = transField.get(frameBuffer);
			if (obj instanceof TNonblockingSocket) {
				TNonblockingSocket socket = (TNonblockingSocket) obj;
				SocketAddress addr = socket.getSocketChannel()
						.getRemoteAddress();
				if (addr != null) {
					if (addr instanceof InetSocketAddress) {
						InetSocketAddress isa = (InetSocketAddress) addr;
						remoteIp = isa.getAddress().getHostAddress();
						remotePort = isa.getPort();
					} else {
						// parse "host:port" from the address text
						String remoteAddr = addr.toString();
						// Example: "/h:9090" becomes "h:9090" and splits into "h" and "9090". Text
						// with more or fewer than one colon, such as an IPv6 form, leaves the IP
						// null and the port 0.
						remoteAddr = remoteAddr.replace("/", "");

						String[] hostAndPort = remoteAddr.split(":");
						if (hostAndPort != null && hostAndPort.length == 2) {
							remoteIp = hostAndPort[0];
							remotePort = Integer.parseInt(hostAndPort[1]);
						}
					}
				}
			}
		} catch (Exception e) {
		}
		RemoteCallInfo info = new RemoteCallInfo();
		info.setIp(remoteIp);
		info.setPort(remotePort);
		return info;
	}
}
