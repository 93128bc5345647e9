/*
 * Runs submitted tasks one at a time, in submission order, on a single background thread, but only
 * when the logging enable property in the logging-configuration section is true.
 */
package dravedor.erp.framework.logging.utils;

import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.logging.Logger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 单线程线程池
 *
 */
public class SingleThreadExecutorUtils {
	
	private static Logger logger = Logger.getLogger(SingleThreadExecutorUtils.class);
	
	private static final ExecutorService executor = Executors.newSingleThreadExecutor();
	
	/**
	 * Read once at class load; Boolean.valueOf gives false for a missing property or any text
	 * other than "true" in any case, and later configuration changes are not seen.
	 */
	private static boolean logEnable = Boolean.valueOf(
			ObjectContainer.getInstance(DravedorEnvironment.class)
	    		.getConfiguration()
	    		.getSection("logging-configuration")
	    		.getProperty("dravedor.framework.logging.enable"));
	
	public static void submitTask(Runnable task){
		// When logging is disabled the task is dropped; the returned Future is discarded, so an
		// exception thrown by a task goes unreported.
		if(SingleThreadExecutorUtils.isLogEnable())
			executor.submit(task);
	}
	
	public static boolean isLogEnable(){
	    return logEnable;
	}
}
