package dravedor.erp.framework.core;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * 每个请求处理完后清空线程变量，避免请求的会话等线程变量留给同一线程处理的下一个请求
 *
 */
public class ThreadLocalClearFilter implements Filter {

	@Override
	public void init(FilterConfig filterConfig) {
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		try {
			chain.doFilter(request, response);
		} finally {
			ThreadLocalManager.clear();
		}
	}

	@Override
	public void destroy() {
	}
}
