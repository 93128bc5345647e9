/*
 * Tests the exception policy machinery: a named chain of handlers registered through
 * ExceptionPolicy, the default handler that turns Hibernate, null-pointer and wrapped exceptions
 * into ERPException, the client-facing handler, and the two logging handlers. Each handler in a
 * chain receives the exception returned by the one before it, and a handler that throws
 * ERPException ends the run. The thrown helper drives a single handler and hands back the
 * ERPException it must raise. Policies are registered by name through a static call, here as "p".
 */
package dravedor.erp.framework.exception;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import dravedor.erp.gotmodel.core.AlterLogLevelLogExceptionHandler;

import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.hibernate.StaleObjectStateException;
import org.hibernate.exception.ConstraintViolationException;
import org.junit.Test;

/**
 * 异常处理链按顺序传递异常，各处理者记录日志或把Hibernate及包装的异常转换为ERPException
 */
public class ExceptionPolicyTest {

	/**
	 * Runs one handler and returns the ERPException it throws. A handler that returns normally
	 * fails with AssertionError, and any other exception escapes and fails the test as well.
	 */
	private static ERPException thrown(ExceptionHandler handler, Exception exception) {
		try {
			handler.handleException(exception);
		} catch (ERPException e) {
			return e;
		}
		throw new AssertionError("应抛出ERPException");
	}

	@Test
	public void handlersRunInOrderUntilOneThrowsAndAnUnknownPolicyIsRefused() {
		List<String> calls = new ArrayList<String>();
		ExceptionHandlerChain chain = new ExceptionHandlerChain();
		// Handler a records the message it received and returns a new exception, so the next
		// handler sees "from a" rather than the original "x".
		chain.addHandler((ExceptionHandler) e -> {
			calls.add("a:" + e.getMessage());
			return new IllegalStateException("from a");
		});
		// Handler b throws, which stops the chain: its message "b:from a" proves it received a's
		// return value, and c never gets to add "c".
		chain.addHandler((ExceptionHandler) e -> {
			throw new ERPException("b:" + e.getMessage());
		});
		chain.addHandler((ExceptionHandler) e -> {
			calls.add("c");
			return e;
		});
		ExceptionPolicy.registerPolicy("p", chain);
		try {
			ExceptionPolicy.handleException(new Exception("x"), "p");
			fail();
		} catch (ERPException e) {
			assertEquals("b:from a", e.getMessage());
		}
		// Only a's entry is present, so the chain stopped at b before c ran.
		assertEquals(Arrays.asList("a:x"), calls);
		try {
			// An unregistered policy name is reported as a WARN-type ERPException that names the
			// policy, not ignored.
			ExceptionPolicy.handleException(new Exception("x"), "nope");
			fail();
		} catch (ERPException e) {
			assertEquals(ERPExceptionType.WARN + "|找不到名称为nope的异常处理策略", e.getType() + "|" + e.getMessage());
		}
	}

	@Test
	public void hibernateAndWrappedExceptionsBecomeERPExceptions() {
		ExceptionHandler handler = new ERPDefaultExceptionHandlerImpl();
		// The error code reads "hibernate." followed by the simple class name, and the message
		// comes from the SQLException cause ("duplicate key") rather than the "insert" text.
		ERPException e = thrown(handler, new ConstraintViolationException("insert", new SQLException("duplicate key"), "uk"));
		assertEquals("hibernate.ConstraintViolationException|duplicate key", e.getErrorCode() + "|" + e.getMessage());
		e = thrown(handler, new StaleObjectStateException("SysUser", 1L));
		assertEquals("hibernate.StaleObjectStateException", e.getErrorCode());
		// A bare NullPointerException has no message, so the handler supplies its own WARN-type
		// message.
		e = thrown(handler, new NullPointerException());
		assertEquals(ERPExceptionType.WARN + "|空指针异常", e.getType() + "|" + e.getMessage());
		ERPException inner = new ERPException("inner");
		// An ERPException nested under InvocationTargetException or ExecutionException inside a
		// RuntimeException is rethrown as the same instance, not wrapped again.
		assertSame(inner, thrown(handler, new RuntimeException(new InvocationTargetException(inner))));
		assertSame(inner, thrown(handler, new RuntimeException(new ExecutionException(inner))));
		// Any other exception becomes an ERPException whose message is the exception's toString,
		// class name then message.
		assertEquals("java.lang.IllegalStateException: bad", thrown(handler, new IllegalStateException("bad")).getMessage());

		// The client handler unwraps an ERPException even under a plain Exception cause, and
		// prefixes other failures with a fixed server-call text and a line break.
		handler = new ThrowERPExceptionToClientExceptionHandler();
		assertSame(inner, thrown(handler, new RuntimeException(new Exception(inner))));
		assertEquals("服务端调用出错:\nbad", thrown(handler, new IllegalStateException("bad")).getMessage());
		// With a StackOverflowError as the cause, the message still comes from the outer
		// RuntimeException's own text "x".
		assertEquals("服务端调用出错:\nx", thrown(handler, new RuntimeException("x", new StackOverflowError())).getMessage());
	}

	@Test
	public void logHandlersPassTheExceptionOnLoggedAtItsLevel() {
		List<Level> levels = new ArrayList<Level>();
		// The appender sits on the LogExceptionHandler logger at DEBUG, so every level logged
		// there is captured in order; the three expected entries show both handler types log
		// through this logger.
		Logger logger = Logger.getLogger(LogExceptionHandler.class);
		logger.setLevel(Level.DEBUG);
		logger.addAppender(new AppenderSkeleton() {
			@Override
			protected void append(LoggingEvent event) {
				levels.add(event.getLevel());
			}

			@Override
			public void close() {
			}

			@Override
			public boolean requiresLayout() {
				return false;
			}
		});
		Exception violation = new ConstraintViolationException("insert", new SQLException("duplicate key"), "uk");
		Exception warn = new ERPException(ERPExceptionType.WARN, "w");
		// Both log handlers return the exact exception they got, so they can sit in a chain
		// without changing what later handlers see.
		assertSame(violation, new LogExceptionHandler().handleException(violation));
		assertSame(violation, new AlterLogLevelLogExceptionHandler().handleException(violation));
		assertSame(warn, new AlterLogLevelLogExceptionHandler().handleException(warn));
		// The plain handler logs the violation at ERROR; the level-altering handler logs the same
		// violation at DEBUG and a WARN-type ERPException at WARN.
		assertEquals(Arrays.asList(Level.ERROR, Level.DEBUG, Level.WARN), levels);
	}
}
