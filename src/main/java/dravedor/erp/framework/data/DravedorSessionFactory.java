/*
 * Creates, returns and closes DravedorSession objects for the calling thread.
 */
package dravedor.erp.framework.data;

/**
 * DravedorSession工厂：为当前线程创建、获取和关闭会话
 * 
 */
public interface DravedorSessionFactory {
	DravedorSession newDravedorSession();

	DravedorSession getCurrentDravedorSession();

	void closeDravedorSession(DravedorSession session);
}
