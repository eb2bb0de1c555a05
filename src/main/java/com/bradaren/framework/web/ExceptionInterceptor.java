/*
 * Struts interceptor that passes each action invocation through untouched. When the invocation
 * throws, it logs a warning with the full request URL and rethrows the same exception.
 */
package com.bradaren.framework.web;

import com.opensymphony.xwork2.ActionInvocation;
import com.opensymphony.xwork2.interceptor.AbstractInterceptor;
import com.bradaren.framework.util.L;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts2.ServletActionContext;

public class ExceptionInterceptor extends AbstractInterceptor {
	private static final long serialVersionUID = 1L;

	@Override
	public String intercept(ActionInvocation invocation) throws Exception {
		String ret = null;

		try {
			ret = invocation.invoke();
		} catch (Exception e) {

			HttpServletRequest hsr = ServletActionContext.getRequest();

			String url = hsr.getRequestURL().toString();
			if (hsr.getQueryString() != null) {
				url = url + "?" + hsr.getQueryString();
			}

			// Stores the URL, query string included, as request attribute currentUrl, so code
			// handling the rethrown exception within this request can read it.
			hsr.setAttribute("currentUrl", url);

			String msg = "process request error! addr[" + url + "] ";
			L.log.warn(msg, e);
			throw e;
		}

		return ret;
	}
}
