package dravedor.erp.framework.message;

/**
 * 推送消息
 *
 */
public class MessageObject {

	/**
	 * 接收者：会话编号,用户编号|...，会话编号为userSessionId时发给该用户的全部会话
	 */
	public String to;

	/**
	 * 是否广播给全部连接
	 */
	public boolean broadcast;

	/**
	 * 消息类型
	 */
	public String type;

	/**
	 * 消息内容
	 */
	public Object content;
}
