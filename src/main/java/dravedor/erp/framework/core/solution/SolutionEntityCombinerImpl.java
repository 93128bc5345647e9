package dravedor.erp.framework.core.solution;

public class SolutionEntityCombinerImpl implements SolutionEntityCombiner {
}
