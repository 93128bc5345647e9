/*
 * Keeps a per-thread stack of sessions: a new session is pushed and becomes current. Closing
 * removes a session from wherever it sits in the stack, then closes it.
 */
package dravedor.erp.framework.data;

import dravedor.erp.gotmodel.table.GOTDravedorSession;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * 为当前线程创建、获取和关闭DravedorSession，后创建的会话为当前会话，关闭后恢复之前的会话
 * 
 */
public class DravedorSessionFactoryImpl implements DravedorSessionFactory {
	private ThreadLocal<Deque<DravedorSession>> sessions = new ThreadLocal<Deque<DravedorSession>>();

	@Override
	public DravedorSession newDravedorSession() {
		Deque<DravedorSession> deque = sessions.get();
		if (deque == null) {
			deque = new ArrayDeque<DravedorSession>();
			sessions.set(deque);
		}
		DravedorSession session = new GOTDravedorSession();
		deque.push(session);
		return session;
	}

	/**
	 * 当前线程的会话，没有时为null
	 */
	@Override
	public DravedorSession getCurrentDravedorSession() {
		Deque<DravedorSession> deque = sessions.get();
		return deque == null ? null : deque.peek();
	}

	@Override
	public void closeDravedorSession(DravedorSession session) {
		Deque<DravedorSession> deque = sessions.get();
		if (deque != null) {
			// Removes by equality rather than popping, so closing out of order keeps the others;
			// the ThreadLocal is cleared once the stack is empty.
			deque.remove(session);
			if (deque.isEmpty())
				sessions.remove();
		}
		// Closes the session even if it was not in this thread's stack.
		session.close();
	}
}
