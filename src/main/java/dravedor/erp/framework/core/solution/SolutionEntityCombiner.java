package dravedor.erp.framework.core.solution;

/**
 * 方案实体合并
 */
public interface SolutionEntityCombiner {
}
