/*
 * Starts one real web application for all tests, after registering Counter as a managed type and
 * writing a record-cache configuration. The shipped data area DAT is checked for its database,
 * DAO, managed types and native SQL. A second data area, TST, is then created from the template
 * and disabled. The listeners and the TST data area from the second test stay in the shared
 * application until stopWebApp.
 */
package dravedor.erp.framework.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.event.ApplicationEventHelper;
import dravedor.erp.framework.event.ApplicationListener;
import dravedor.erp.framework.event.DataAreaCreatedEvent;
import dravedor.erp.framework.event.DataAreaDisabledEvent;
import dravedor.erp.framework.event.DataAreaIntializedEvent;
import dravedor.erp.gotmodel.table.DAO;
import dravedor.erp.gotmodel.table.DAOHelper;
import dravedor.erp.gotmodel.table.DravedorRecordCacheManager;
import dravedor.erp.test.TestWebApp;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * 启动真实的Web应用：加载随环境发布的账套DAT，由模板创建新账套，托管类型随账套注册与注销
 */
public class DataAreaTest {

	/** 测试用托管类型：每个账套一个实例 */
	public interface Counter {
	}

	public static class CounterImpl implements Counter {
	}

	private static TestWebApp webApp;

	@BeforeClass
	public static void startWebApp() throws Exception {
		webApp = new TestWebApp(Collections.<String, String> emptyMap());
		// Registered before start, so DAT already gets its own Counter instance while it starts.
		DataAreaObjectContainer.getManagedTypes().put(Counter.class, CounterImpl.class);
		// Only the TstItem cache carries enable="true"; the TstParm entry without it must not
		// appear in the cache map.
		FileUtils.writeStringToFile(new File(webApp.getContainerDir(), "WEB-INF/hibernate/cache/FindRecord.xml"),
				"<FindRecord><cache table=\"TstItem\" field=\"Code\" enable=\"true\"/><cache table=\"TstParm\" field=\"Code\"/></FindRecord>",
				StandardCharsets.UTF_8);
		webApp.start();
	}

	@AfterClass
	public static void stopWebApp() throws Exception {
		webApp.stop();
	}

	@Test
	public void shippedDataAreaStartsWithItsDatabaseDaoAndManagedTypes() throws Exception {
		DataArea dataArea = ObjectContainer.getInstance(DataAreaManager.class).getDataArea("DAT");
		assertEquals(DataAreaMgtStatus.Enabled, dataArea.getMgtStatus());
		assertEquals(DataAreaRunningStatus.Running, dataArea.getRunningStatus());
		assertEquals("DAT", DataAreaHelper.getDefaultDataArea());
		assertNotNull(ObjectContainer.getInstance(DravedorHibernateSessionFactory.class, "DAT"));
		assertNotNull(ObjectContainer.getInstance(DAO.class, "DAT"));
		assertTrue(ObjectContainer.getInstance(Counter.class, "DAT") instanceof CounterImpl);
		// FindRecord.xml中启用的记录缓存
		assertEquals(Collections.singleton("TstItem,Code"), DravedorRecordCacheManager.getMap().keySet());

		// 原生SQL在当前（缺省）账套中执行，别名中的$表示.；H2数据库位于环境根目录的Data下而非工作目录
		List<Map<String, Object>> rows = DAOHelper.sqlQueryToListAliasMap("select 7 as \"a$b\"", null, 0, 0);
		// The "$" in the alias comes back as ".", and the value 7 arrives as an Integer.
		assertEquals(Collections.singletonMap("a.b", 7), rows.get(0));
		// The H2 file lies under the application root's Data directory, not the working directory.
		assertTrue(new File(webApp.getRoot(), "Data/dataArea/DAT.mv.db").isFile());
	}

	/**
	 * Fixes the event type through an extending interface, to check that the listener's event type
	 * is found there too.
	 */
	interface CreatedListener extends ApplicationListener<DataAreaCreatedEvent> {
	}

	@Test
	public void createDataAreaMakesASecondDataAreaFromTheTemplate() throws Exception {
		List<String> initialized = new ArrayList<String>();
		// 只接收初始化事件的监听器：创建、启用事件不会发给它
		ApplicationEventHelper.addApplicationListener(new ApplicationListener<DataAreaIntializedEvent>() {
			@Override
			public void onApplicationEvent(DataAreaIntializedEvent event) {
				DravedorSession session = ObjectContainer.getInstance(DravedorSessionFactory.class)
						.getCurrentDravedorSession();
				// Records the event's data area, the current data area, the session's data area
				// and its TTS level.
				initialized.add(event.getDataArea() + "," + DataAreaHelper.getCurrentDataArea() + ","
						+ session.getDataArea() + "," + session.getTTSLevel());
			}
		});

		// lambda及继承ApplicationListener的接口的监听器，同样只接收类型参数的事件
		List<String> created = new ArrayList<String>();
		ApplicationListener<DataAreaCreatedEvent> lambda = event -> created.add(event.getDataArea());
		ApplicationEventHelper.addApplicationListener(lambda);
		// Both the lambda and the CreatedListener receive the created event, hence two "TST"
		// entries below.
		ApplicationEventHelper.addApplicationListener((CreatedListener) event -> created.add(event.getDataArea()));

		// The relative H2 URL ./Data/dataArea/TST ends up under the application root, as the check
		// after the query confirms.
		ObjectContainer.getInstance(DataAreaFactory.class).createDataArea("TST", "测试账套",
				"jdbc:h2:./Data/dataArea/TST", "sa", "", "org.h2.Driver", "org.hibernate.dialect.H2Dialect");
		assertEquals(Arrays.asList("TST", "TST"), created);

		// 初始化事件在切换到新账套的会话事务中发布，之后恢复缺省账套
		assertEquals(Collections.singletonList("TST,TST,TST,1"), initialized);
		assertEquals("DAT", DataAreaHelper.getCurrentDataArea());
		// 配置文件由模板生成，启用状态被保存
		String xml = FileUtils.readFileToString(
				new File(webApp.getContainerDir(), "WEB-INF/config/dataArea/dataArea.TST.xml"), StandardCharsets.UTF_8);
		assertTrue(xml, xml.contains("<property name=\"dravedor.framework.data.data_area_status\">Enabled</property>"));
		assertTrue(xml, xml.contains("测试账套"));
		DataArea dataArea = ObjectContainer.getInstance(DataAreaManager.class).getDataArea("TST");
		assertEquals(DataAreaMgtStatus.Enabled, dataArea.getMgtStatus());
		assertEquals("测试账套", dataArea.getLabel());
		// The service URL keeps its {baseURL} placeholder as written in the template.
		assertEquals("{baseURL}/DravedorERP", dataArea.getServiceURL());
		assertNotNull(ObjectContainer.getInstance(DravedorHibernateSessionFactory.class, "TST"));
		assertNotNull(ObjectContainer.getInstance(DAO.class, "TST"));
		// Each data area gets its own Counter instance.
		assertNotSame(ObjectContainer.getInstance(Counter.class, "DAT"), ObjectContainer.getInstance(Counter.class, "TST"));

		// 新账套有自己的数据库
		ObjectContainer.getInstance(DataAreaSwitcher.class, "6F8618FF-8B86-D011-B52D-00C06FC868FF").startUsingDataArea("TST");
		try {
			assertEquals(1, DAOHelper.sqlQueryToListAliasMap("select 1 as x", null, 0, 0).size());
		} finally {
			ObjectContainer.getInstance(DataAreaSwitcher.class, "6F8618FF-8B86-D011-B52D-00C06FC868FF").endUsingDataArea("TST");
		}
		assertTrue(new File(webApp.getRoot(), "Data/dataArea/TST.mv.db").isFile());

		// 账套禁用时注销其托管对象及DAO，其他账套的不受影响
		ApplicationEventHelper.publishApplicationEvent(new DataAreaDisabledEvent("TST"));
		assertNull(ObjectContainer.getInstance(Counter.class, "TST"));
		assertNull(ObjectContainer.getInstance(DAO.class, "TST"));
		assertNotNull(ObjectContainer.getInstance(Counter.class, "DAT"));
	}
}
