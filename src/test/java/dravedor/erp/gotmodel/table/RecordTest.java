/*
 * Sets up a web app with solution tstsol, whose two GOT tables TstItem and TstParm have record
 * classes compiled from generated source into the solution's binary/classes. The tests then drive
 * those records against the data-area database: insert, update, read and delete inside nested
 * DravedorSessionTemplate.run transactions, rollback from an inner level, the one-row parameter
 * table and a second data area. startWebApp registers TestUserSessionManager as a managed type
 * before webApp.start() and sets the service_tester policy for DAT after it. Record classes are
 * resolved from the GOT tables after start, and each gets a Recorder. Records are built
 * reflectively by newRecord and set, because the generated classes are not on the test's compile
 * path.
 */
package dravedor.erp.gotmodel.table;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.ServiceGuard;
import dravedor.erp.framework.core.ThreadConstants;
import dravedor.erp.framework.core.ThreadLocalManager;
import dravedor.erp.framework.core.solution.Solution;
import dravedor.erp.framework.data.DataAreaFactory;
import dravedor.erp.framework.data.DataAreaObjectContainer;
import dravedor.erp.framework.data.DataAreaSwitcher;
import dravedor.erp.framework.data.DravedorSession;
import dravedor.erp.framework.data.DravedorSessionFactory;
import dravedor.erp.framework.data.DravedorSessionTemplate;
import dravedor.erp.framework.event.ApplicationEventHelper;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.hibernate.MappingUtils;
import dravedor.erp.framework.security.UserSession;
import dravedor.erp.framework.security.UserSessionManager;
import dravedor.erp.gotmodel.event.table.DravedorRecordAfterDeleteEvent;
import dravedor.erp.gotmodel.event.table.DravedorRecordAfterInitEvent;
import dravedor.erp.gotmodel.event.table.DravedorRecordAfterInsertEvent;
import dravedor.erp.gotmodel.event.table.DravedorRecordAfterUpdateEvent;
import dravedor.erp.gotmodel.event.table.DravedorRecordBeforeDeleteEvent;
import dravedor.erp.gotmodel.event.table.DravedorRecordBeforeInitEvent;
import dravedor.erp.gotmodel.event.table.DravedorRecordBeforeInsertEvent;
import dravedor.erp.gotmodel.event.table.DravedorRecordBeforeUpdateEvent;
import dravedor.erp.gotmodel.event.table.DravedorRecordEventListener;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_Table;
import dravedor.erp.gotmodel.util.SysDateHelper;
import dravedor.erp.test.TestWebApp;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.tools.ToolProvider;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * 测试方案tstsol（GOT表TstItem、TstParm及编译出的记录类）中的记录在账套数据库中的增删改查、嵌套事务及记录事件
 */
public class RecordTest {

	/** 测试用的用户会话管理器，作为托管类型在每个账套中注册 */
	public static class TestUserSessionManager implements UserSessionManager {
		/**
		 * Keyed by each session's user session id; a second session with the same id replaces the
		 * first.
		 */
		private Map<String, UserSession> sessions = new ConcurrentHashMap<String, UserSession>();

		@Override
		public UserSession getCurrentSession() {
			// Uses the thread-local session id, so a thread with no id set gets null rather than a
			// lookup.
			Object id = ThreadLocalManager.getProperty(ThreadConstants.USER_SESSION_ID);
			return id == null ? null : sessions.get(id);
		}

		@Override
		public UserSession getSession(String sessionId) {
			return sessions.get(sessionId);
		}

		@Override
		public void registerNewSession(UserSession session) {
			sessions.put(session.getUserSessionId(), session);
		}

		@Override
		public void removeSession(UserSession session) {
			sessions.remove(session.getUserSessionId());
		}
	}

	/** 绑定到一个表的记录事件监听器，按顺序记下收到的事件 */
	public static class Recorder extends DravedorRecordEventListener {
		/**
		 * One of the static lists itemEvents or parmEvents; the tests read and clear it directly.
		 */
		private final List<String> events;

		/**
		 * The superclass binds the listener to this record class, so TstParm events reach only
		 * parmEvents and TstItem events only itemEvents.
		 */
		@SuppressWarnings("unchecked")
		Recorder(Class<?> tableClass, List<String> events) {
			super((Class<? extends DravedorRecord>) tableClass);
			this.events = events;
		}

		protected void onBeforeInit(DravedorRecordBeforeInitEvent event) { events.add("BeforeInit"); }

		protected void onAfterInit(DravedorRecordAfterInitEvent event) { events.add("AfterInit"); }

		protected void onBeforeInsert(DravedorRecordBeforeInsertEvent event) { events.add("BeforeInsert"); }

		protected void onAfterInsert(DravedorRecordAfterInsertEvent event) { events.add("AfterInsert"); }

		protected void onBeforeUpdate(DravedorRecordBeforeUpdateEvent event) { events.add("BeforeUpdate"); }

		protected void onAfterUpdate(DravedorRecordAfterUpdateEvent event) { events.add("AfterUpdate"); }

		protected void onBeforeDelete(DravedorRecordBeforeDeleteEvent event) { events.add("BeforeDelete"); }

		protected void onAfterDelete(DravedorRecordAfterDeleteEvent event) { events.add("AfterDelete"); }
	}

	private static TestWebApp webApp;
	private static List<String> itemEvents = new ArrayList<String>();
	private static List<String> parmEvents = new ArrayList<String>();
	private static Class<?> itemClass;
	private static Class<?> parmClass;

	@BeforeClass
	public static void startWebApp() throws Exception {
		webApp = new TestWebApp(Collections.<String, String> emptyMap());
		File solutionDir = new File(webApp.getRoot(), "Project/Server/Layers/app/tstsol");
		write(new File(solutionDir, "Application.xml"), "<solution><solutionClass>tstsol.TstSolution</solutionClass></solution>");
		// TstItem uses RecordCM DateTimeBy and TstParm uses Session; the tests check which created
		// and modified columns each one gets. Field ids follow argument order, starting at 1.
		write(new File(solutionDir, "model/got/tables/TstItem.xml"), table("tstsol.101", "TstItem", "DateTimeBy", "Code", "Qty"));
		write(new File(solutionDir, "model/got/tables/TstParm.xml"), table("tstsol.102", "TstParm", "Session", "Amount"));
		File sourceDir = new File(webApp.getRoot(), "src");
		write(new File(sourceDir, "tstsol/TstSolution.java"), "package tstsol; public class TstSolution extends "
				+ Solution.class.getName() + " { public void registerObjects() {} public void initialize() {} public void destroy() {} }");
		// Property names and types must match the table fields (code, qty, amount); the tests set
		// and read values through these names.
		write(new File(sourceDir, "tstsol/layers/app/tables/TstItem.java"), record("TstItem", "String code", "int qty"));
		write(new File(sourceDir, "tstsol/layers/app/tables/TstParm.java"), record("TstParm", "int amount"));
		String classpath = new File(Solution.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		// All three sources are compiled into the solution's binary/classes, against the Solution
		// class path only, before the app starts loading it.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", classpath, "-d",
				new File(solutionDir, "binary/classes").getPath(), new File(sourceDir, "tstsol/TstSolution.java").getPath(),
				new File(sourceDir, "tstsol/layers/app/tables/TstItem.java").getPath(),
				new File(sourceDir, "tstsol/layers/app/tables/TstParm.java").getPath()));

		// Must happen before start so that each data area's container, including TS2 created
		// later, provides this manager.
		DataAreaObjectContainer.getManagedTypes().put(UserSessionManager.class, TestUserSessionManager.class);
		webApp.start();
		// parameterTableHasOneRowPerDataArea expects records inserted under this policy to carry
		// createdSessionId "service_tester".
		ServiceGuard.ensureFrameworkPolicy("service_tester", "DAT");
		GOTManager gotManager = ObjectContainer.getInstance(GOTManager.class);
		// The record classes are resolved after start, from the GOT tables the app loaded.
		itemClass = MappingUtils.getRecordClass(gotManager.getEntityByName(GOT_Table.class, "tstsol.TstItem"));
		parmClass = MappingUtils.getRecordClass(gotManager.getEntityByName(GOT_Table.class, "tstsol.TstParm"));
		ApplicationEventHelper.addApplicationListener(new Recorder(itemClass, itemEvents));
		ApplicationEventHelper.addApplicationListener(new Recorder(parmClass, parmEvents));
	}

	@AfterClass
	public static void stopWebApp() throws Exception {
		webApp.stop();
	}

	@Test
	public void recordsAreInsertedUpdatedReadAndDeletedInNestedTransactions() throws Exception {
		// The lists are static, and other tests insert records too, so they are cleared before
		// this sequence.
		itemEvents.clear();
		parmEvents.clear();
		// newRecord calls init, which produces the first two expected events, BeforeInit and
		// AfterInit.
		DravedorRecord<?> item = newRecord(itemClass, "code", "A");
		DravedorSessionTemplate.run(() -> {
			item.insert();
			// 同一会话的下一事务层次
			DravedorSessionTemplate.run(() -> {
				// The nested run reuses the outer session one transaction level deeper, so the
				// level is 2 here.
				assertEquals(2, currentSession().getTTSLevel());
				set(item, "qty", 5);
				item.update();
			});
		});
		// Once the outermost run returns, the thread has no current session.
		assertNull(currentSession());

		List<DravedorRecord<?>> items = list(itemClass, "A");
		assertEquals(1, items.size());
		Map<String, Object> values = items.get(0).castToMap();
		assertEquals(5, values.get("qty"));
		// RecordCM为DateTimeBy：记录日期、时间及用户，不记录会话
		assertEquals("tester", values.get("createdBy"));
		assertEquals(SysDateHelper.simpleDate(System.currentTimeMillis()), values.get("createdDate"));
		assertNotNull(values.get("modifiedTime"));
		assertNull(values.get("createdSessionId"));
		// 账套的DAO（无状态会话）及别名Map（$表示.）
		Map<String, Object> params = Collections.singletonMap("code", "A");
		// The DAO registered under "DAT" answers plain values for a projection, here the one qty
		// of record A.
		assertEquals(Collections.singletonList(5), ObjectContainer.getInstance(DAO.class, "DAT")
				.getList("select qty from " + MappingUtils.getMappingEntityName(itemClass) + " where code = :code", params, 0, 10));
		// In an alias, "$" stands for ".", so "a$qty" comes back as the key "a.qty".
		assertEquals(Collections.singletonMap("a.qty", 5), DAOHelper.getPropertiesListAliasMap(
				"select qty as a$qty from " + MappingUtils.getMappingEntityName(itemClass) + " where code = :code", params, 0, 10).get(0));

		DravedorSessionTemplate.run(() -> {
			// Records read by list are not in update mode, so update must throw an ERPException
			// mentioning "更新模式".
			DravedorRecord<?> read = list(itemClass, "A").get(0);
			try {
				read.update();
				fail("未以更新模式读取的记录不能更新");
			} catch (ERPException e) {
				assertTrue(e.getMessage(), e.getMessage().contains("更新模式"));
			}
			read.selectForUpdate(true);
			list(itemClass, "A").get(0).delete();
		});
		assertEquals(0, list(itemClass, "A").size());
		// Eight events: init and insert from the first block, one update, and one delete. The
		// rejected update in the third block adds none.
		assertEquals(java.util.Arrays.asList("BeforeInit", "AfterInit", "BeforeInsert", "AfterInsert", "BeforeUpdate",
				"AfterUpdate", "BeforeDelete", "AfterDelete"), itemEvents);
		assertEquals(Collections.emptyList(), parmEvents);
	}

	@Test
	public void anInnerRollbackUndoesTheWholeTransaction() throws Exception {
		try {
			// The inner run throws after inserting C, and the outer catches it. The level is then
			// 0, meaning the inner failure rolled back the whole transaction, B included.
			DravedorSessionTemplate.run(() -> {
				newRecord(itemClass, "code", "B").insert();
				try {
					DravedorSessionTemplate.run(() -> {
						newRecord(itemClass, "code", "C").insert();
						throw new IllegalStateException("内层失败");
					});
				} catch (IllegalStateException e) {
				}
				assertEquals(0, currentSession().getTTSLevel());
				try {
					// With the transaction gone, a further insert is refused with an ERPException
					// ("尚未开启事务").
					newRecord(itemClass, "code", "D").insert();
					fail("事务已回滚，不能再插入");
				} catch (ERPException e) {
					assertTrue(e.getMessage(), e.getMessage().contains("尚未开启事务"));
				}
			});
			// The outer run then finds nothing to commit and throws, which the catch below
			// expects.
			fail("外层提交时事务已不存在");
		} catch (ERPException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("没有可提交的事务"));
		}
		// The same outcome as above, this time from an explicit ttsrollback at the inner level
		// instead of an exception.
		try {
			DravedorSessionTemplate.run(() -> {
				newRecord(itemClass, "code", "E").insert();
				DravedorSessionTemplate.run(() -> {
					newRecord(itemClass, "code", "F").insert();
					DravedorSession.ttsrollback();
				});
			});
			fail("ttsrollback之后不能提交");
		} catch (ERPException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("没有可提交的事务"));
		}
		// None of B to F remains: every insert in both blocks was undone.
		assertEquals(Collections.singletonList(0L), DAOHelper.getPropertiesList("select count(*) from "
				+ MappingUtils.getMappingEntityName(itemClass) + " where code in (:codes)",
				Collections.singletonMap("codes", java.util.Arrays.asList("B", "C", "D", "E", "F"))));
		assertNull(currentSession());
	}

	@Test
	public void parameterTableHasOneRowPerDataArea() throws Exception {
		DravedorSessionTemplate.run(() -> newRecord(parmClass, "amount", 1).insert());
		Map<String, Object> values = SingleParmHelper.getParm((Class<DravedorRecord>) parmClass).castToMap();
		assertEquals(1, values.get("amount"));
		// RecordCM为Session：只记录会话，表中也没有日期、用户字段
		assertEquals("service_tester", values.get("createdSessionId"));
		assertNull(values.get("createdBy"));
		// Native SQL over the whole row: with RecordCM Session the table has only RECID, the two
		// session columns and AMOUNT.
		assertEquals(new java.util.HashSet<String>(java.util.Arrays.asList("RECID", "CREATEDSESSIONID", "MODIFIEDSESSIONID", "AMOUNT")),
				DAOHelper.sqlQueryToListAliasMap("select * from TstParm", null, 0, 1).get(0).keySet());

		// A second row makes the table ambiguous, so getParm must fail with a message naming
		// TstParm.
		DravedorSessionTemplate.run(() -> newRecord(parmClass, "amount", 2).insert());
		try {
			SingleParmHelper.getParm((Class<DravedorRecord>) parmClass);
			fail("参数表不唯一");
		} catch (ERPException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("TstParm"));
		}

		// 新建的账套有自己的数据库，记录的读写相同
		ObjectContainer.getInstance(DataAreaFactory.class).createDataArea("TS2", "第二账套",
				"jdbc:h2:./Data/dataArea/TS2", "sa", "", "org.h2.Driver", "org.hibernate.dialect.H2Dialect");
		ServiceGuard.ensureFrameworkPolicy("service_tester", "TS2");
		try {
			assertNull(SingleParmHelper.getParm((Class<DravedorRecord>) parmClass));
			DravedorSessionTemplate.run(() -> newRecord(parmClass, "amount", 3).insert());
			assertEquals(3, SingleParmHelper.getParm((Class<DravedorRecord>) parmClass).castToMap().get("amount"));
		} finally {
			// Ends the use of TS2 in finally, so the list below reads DAT again and sees its two
			// rows, amounts 1 and 2.
			ObjectContainer.getInstance(DataAreaSwitcher.class, "6F8618FF-8B86-D011-B52D-00C06FC868FF").endUsingDataArea("TS2");
		}
		assertEquals(2, list(parmClass, null).size());
	}

	private static DravedorSession currentSession() {
		return ObjectContainer.getInstance(DravedorSessionFactory.class).getCurrentDravedorSession();
	}

	private static DravedorRecord<?> newRecord(Class<?> recordClass, String property, Object value) {
		try {
			// Instantiated reflectively, then init fires BeforeInit and AfterInit before the value
			// is set.
			DravedorRecord<?> record = (DravedorRecord<?>) recordClass.newInstance();
			record.init();
			set(record, property, value);
			return record;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void set(Object record, String property, Object value) {
		try {
			// For example "qty" gives "setQty". Every public method with that name is invoked, and
			// none matching leaves the record unchanged without error.
			String setter = "set" + Character.toUpperCase(property.charAt(0)) + property.substring(1);
			for (java.lang.reflect.Method method : record.getClass().getMethods())
				if (method.getName().equals(setter))
					method.invoke(record, value);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	@SuppressWarnings("unchecked")
	private static List<DravedorRecord<?>> list(Class<?> recordClass, String code) {
		// A null code lists every row of the table. The entity name comes from the record class's
		// mapping, not the table name.
		String hql = "from " + MappingUtils.getMappingEntityName(recordClass) + (code == null ? "" : " where code = '" + code + "'");
		return (List<DravedorRecord<?>>) (List<?>) DAOHelper.getRecordList(recordClass, hql, 0, 10);
	}

	private static void write(File file, String text) throws Exception {
		FileUtils.writeStringToFile(file, text, StandardCharsets.UTF_8);
	}

	private static String table(String id, String name, String recordCM, String... fields) {
		// Label repeats the table name, and RecordCM is written as a property. For example "Code",
		// "Qty" give TableField id 1 Code and id 2 Qty.
		StringBuilder xml = new StringBuilder(String.format("<Table id=\"%s\" name=\"%s\"><Properties>"
				+ "<Property><Name>Label</Name><Value>%s</Value></Property>"
				+ "<Property><Name>RecordCM</Name><Value>%s</Value></Property></Properties><TableFields>", id, name, name, recordCM));
		for (int i = 0; i < fields.length; i++)
			xml.append(String.format("<TableField id=\"%d\" name=\"%s\"/>", i + 1, fields[i]));
		return xml.append("</TableFields></Table>").toString();
	}

	private static String record(String name, String... fields) {
		// For example "int qty" yields a private int qty with getQty and setQty, inside a class
		// extending DravedorRecord<TstItem>.
		StringBuilder java = new StringBuilder(String.format("package tstsol.layers.app.tables; public class %s extends "
				+ DravedorRecord.class.getName() + "<%s> {", name, name));
		for (String field : fields) {
			String type = field.split(" ")[0], property = field.split(" ")[1];
			String upper = Character.toUpperCase(property.charAt(0)) + property.substring(1);
			java.append(String.format(" private %s %s; public %s get%s() { return %s; } public void set%s(%s v) { %s = v; }",
					type, property, type, upper, property, upper, type, property));
		}
		return java.append("}").toString();
	}
}
