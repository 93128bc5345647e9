package dravedor.erp.framework.core;

/**
 * 分层GOT模型聚合
 */
public interface LayerAggregator {

	/**
	 * 将各层的got、resource目录从下至上聚合到目标目录
	 */
	void aggregateLayers(String targetDir);

	/**
	 * 将指定目录中解析出的各层聚合到目标目录
	 */
	void aggregateLayers(String layersDir, String targetDir);

	/**
	 * 重新聚合一个Form或Report实体
	 */
	void reAggregateLayers(String targetDir, String entityId);
}
