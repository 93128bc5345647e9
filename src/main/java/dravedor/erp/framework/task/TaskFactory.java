package dravedor.erp.framework.task;

/**
 * 任务工厂
 *
 */
public interface TaskFactory {
}
