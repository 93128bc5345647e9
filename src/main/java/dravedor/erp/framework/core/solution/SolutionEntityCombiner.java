package dravedor.erp.framework.core.solution;

/**
 * 方案实体合并
 */
public interface SolutionEntityCombiner {

    /**
     * 将各方案、方案插件及方案扩展的GOT实体文件合并到app、plg、ext层的模型目录中
     */
    void combineSolutionEntities();
}
