/*
 * Ties framework startup and shutdown to the servlet container's lifecycle.
 */
package dravedor.erp.framework.web;

import dravedor.erp.framework.core.FrameworkManager;
import dravedor.erp.framework.core.WebSocketEndpoint;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * Web容器启动时初始化框架，停止时销毁框架
 *
 */
public class FrameworkContextListener implements ServletContextListener {

	@Override
	public void contextInitialized(ServletContextEvent sce) {
		// Objects are registered before init runs, and the WebSocket endpoint is added only after
		// the framework is initialized.
		FrameworkManager.registerObjects();
		FrameworkManager.init();
		// 消息推送的WebSocket端点
		WebSocketEndpoint.register(sce.getServletContext());
	}

	@Override
	public void contextDestroyed(ServletContextEvent sce) {
		FrameworkManager.destroy();
	}
}
