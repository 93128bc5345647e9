package dravedor.erp.framework.web;

/**
 * 服务调用控制器：处理客户端的JSON服务调用请求
 *
 */
public interface ServiceController {

	/**
	 * @param request Command的JSON文本
	 * @return 协议格式的JSON响应
	 */
	String call(String request);
}
