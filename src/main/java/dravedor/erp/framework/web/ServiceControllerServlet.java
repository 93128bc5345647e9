/*
 * Serves the service endpoint over HTTP. GET is handled as POST. The "request" parameter goes to
 * the ServiceController held in ObjectContainer, and the string it returns is written back as a
 * UTF-8 JSON body.
 */
package dravedor.erp.framework.web;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.logging.Logger;

import java.io.IOException;
import java.nio.charset.Charset;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class ServiceControllerServlet extends HttpServlet {

	private static final long serialVersionUID = 1582890088857210541L;

	private static Logger log = Logger.getLogger(ServiceControllerServlet.class);

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		this.doPost(req, resp);
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {

		// false avoids creating a session just to log its id; without a session the id logs as
		// null.
		HttpSession httpSession = req.getSession(false);
		String httpSessionId = null;
		if (httpSession != null) {// 日志输出HTTP会话ID 调试会话管理时使用
			httpSessionId = httpSession.getId();
		}
		log.debug("进入ServiceControllerServlet，httpSession：" + httpSessionId);

		// 调用ServiceController的call()方法进行处理
		String result = ObjectContainer.getInstance(ServiceController.class)
				.call(req.getParameter("request"));

		// The body is encoded explicitly as UTF-8 so the bytes match the charset declared in the
		// content type; a missing parameter reaches call as null.
		resp.setContentType("application/json;charset=utf-8");
		resp.getOutputStream().write(result.getBytes(Charset.forName("utf-8")));

		log.debug("ServiceControllerServlet doPost执行完成");
	}
}
