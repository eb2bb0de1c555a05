/*
 * Servlet filter that runs the rest of the chain, then calls free on the ConnectionPool singleton;
 * init and destroy do nothing.
 */
package com.bradaren.framework.web;

import com.bradaren.framework.db.ConnectionPool;
import com.bradaren.framework.util.L;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public class PrepareFilter implements Filter {

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException,
            ServletException {

        L.log.debug("prepare filter");
        
        try {
	        chain.doFilter(request, response);
        } finally {
        	ConnectionPool.getInstance().free();
        }     
    }

    public void init(FilterConfig filterConfig) throws ServletException {
    }

    public void destroy() {
    }
}
