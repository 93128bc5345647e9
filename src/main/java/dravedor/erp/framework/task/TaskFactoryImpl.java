package dravedor.erp.framework.task;

/**
 * 任务工厂实现
 *
 */
public class TaskFactoryImpl implements TaskFactory {
}
