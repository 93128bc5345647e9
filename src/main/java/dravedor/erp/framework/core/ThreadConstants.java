/*
 * Key names shared by thread-local state and the HttpSession, so a user session can be found by id
 * on each thread or stored in the web session.
 */
package dravedor.erp.framework.core;

/**
 * 线程变量及HttpSession属性的键名
 *
 */
public final class ThreadConstants {

	/**
	 * 当前线程的用户会话编号
	 */
	public static final String USER_SESSION_ID = "Dravedor_ERP_User_Session_Id";

	/**
	 * 当前线程的DravedorSession编号
	 */
	public static final String DRAVEDOR_SESSION_ID = "Dravedor_ERP_Dravedor_Session_Id";

	/**
	 * HttpSession中保存用户会话的属性名
	 */
	public static final String USER_SESSION = "Dravedor_ERP_User_Session";

	private ThreadConstants() {
	}
}
