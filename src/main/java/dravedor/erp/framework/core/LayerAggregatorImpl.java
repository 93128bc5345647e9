/*
 * Builds a merged model directory by copying each layer's got and resource folders into one target
 * directory, from the bottom layer upward. Upper layers are therefore written after lower ones.
 * One aggregateLayers first merges solution entities and then follows the registered layer chain
 * through LayerDefinationManager. The other resolves layers from a directory and walks that list
 * backward. reAggregateLayers rebuilds a single form or report XML in the same order, and before
 * copying it refreshes the app and ext layer copies from the hosting solution or its extension.
 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.core.extension.SolutionExtensionLocator;
import dravedor.erp.framework.core.solution.SolutionEntityCombiner;
import dravedor.erp.framework.core.solution.SolutionLocator;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.tools.io.FileIO;
import dravedor.erp.framework.util.FileUtils;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.core.GOTHelper;
import dravedor.erp.gotmodel.core.LayeredGOTEntityManager;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_Form;
import dravedor.erp.gotmodel.gotnode.GOT_Report;

import java.io.File;
import java.io.IOException;
import java.util.List;

class LayerAggregatorImpl implements LayerAggregator {
	private static Logger log = Logger.getLogger(LayerAggregatorImpl.class);

	@Override
	public void aggregateLayers(String targetDir) {
		// The start time feeds the duration logged at the end.
		long timeMillis = System.currentTimeMillis();
		log.info("分层GOT模型聚合的临时目录为：" + targetDir);
		// 先将方案、插件及扩展的实体合并到app、plg、ext层
		ObjectContainer.getInstance(SolutionEntityCombiner.class).combineSolutionEntities();

		// 获得目标目录文件
		File aggrDir = new File(targetDir);

		log.info("删除原有的临时目录");
		try {
			// The target is deleted and recreated so it starts empty and keeps no files from an
			// earlier aggregation.
			if (aggrDir.exists())
				FileUtils.deleteDirectory(aggrDir);
		} catch (IOException e) {
			throw new ERPException("删除临时目录失败：", e);
		}
		log.info("重新创新临时目录");
		aggrDir.mkdirs();

		// 获得最底层的层定义
		LayerDefination currentLayer = ObjectContainer.getInstance(LayerDefinationManager.class).getRootLayer();

		try {
			log.info("从下至上依次汇聚层中的GOT模型");
			// Each layer's upper-layer name leads to the next layer. The walk stops at the name
			// Dravedor_ERP_No_More_Layer, or when getLayer returns null.
			while (currentLayer != null) {
				// 将一层中的got目录中的元文件复制到临时目录的got中
				FileUtils.copyDirectory(new File(currentLayer.getLayerModelDir() + "/got"), new File(aggrDir.getPath() + "/got"));
				// 将一层中的resource目录复制到临时目录的resource中
				FileUtils.copyDirectory(new File(currentLayer.getLayerModelDir() + "/resource"), new File(aggrDir.getPath() + "/resource"));
				String upperLayerName = currentLayer.getUpperLayer();
				if (upperLayerName.equals("Dravedor_ERP_No_More_Layer"))
					break;
				// 获得上一层的层定义
				currentLayer = ObjectContainer.getInstance(LayerDefinationManager.class).getLayer(upperLayerName);
			}
		} catch (IOException e) {
			// An I/O failure is wrapped in ERPException and may leave the target only partly
			// filled.
			throw new ERPException("将多个分层模型聚合到一起时出现错误！", e);
		}
		log.debug(String.format("分层GOT模型聚合完成耗时%sms", System.currentTimeMillis() - timeMillis));
	}

	@Override
	public void aggregateLayers(String layersDir, String targetDir) {
		log.info("分层GOT模型聚合的临时目录为：" + targetDir);

		// 获得目标目录文件
		File aggrDir = new File(targetDir);

		log.info("删除原有的临时目录");
		try {
			FileUtils.deleteDirectory(aggrDir);
		} catch (IOException e) {
			throw new ERPException("删除临时目录失败：", e);
		}

		log.info("重新创新临时目录");
		// mkdir creates only the last path element, so the parent of targetDir must already exist.
		aggrDir.mkdir();

		try {
			List<LayerDefination> layers = ObjectContainer.getInstance(LayerResolver.class).resolveLayers(layersDir);
			// 获得最底层的层定义
			int layerIndex = layers.size() - 1;
			// The resolved list is expected to hold the bottom layer last. With three layers,
			// indexes 2, 1 and 0 are copied, and index -1 ends the loop.
			LayerDefination currentLayer = layers.get(layerIndex);
			log.info("从下至上依次汇聚层中的GOT模型");
			while (currentLayer != null) {
				// 将一层中的got目录中的元文件复制到临时目录的got中
				FileUtils.copyDirectory(new File(currentLayer.getLayerModelDir() + "/got"), new File(aggrDir.getPath() + "/got"));
				// 将一层中的resource目录复制到临时目录的resource中
				FileUtils.copyDirectory(new File(currentLayer.getLayerModelDir() + "/resource"), new File(aggrDir.getPath() + "/resource"));
				String upperLayerName = currentLayer.getUpperLayer();
				if (upperLayerName.equals("Dravedor_ERP_No_More_Layer"))
					break;
				// 获得上一层的层定义
				layerIndex--;
				if (layerIndex >= 0)
					currentLayer = layers.get(layerIndex);
				else
					break;
			}
		} catch (IOException e) {
			throw new ERPException("将多个分层模型聚合到一起时出现错误！", e);
		}
	}

	@Override
	public void reAggregateLayers(String targetDir, String entityId) {
		String tmpPath = null;
		String entityName = null;

		EntityType entityType = GOTHelper.getEntityType(entityId);
		// Only Form and Report ids are supported; any other entity type throws. The entity's name
		// builds the relative path, so a form named Order maps to /got/forms/Order.xml.
		if (entityType.equals(EntityType.Form)) {
			GOT_Form formEntity = ObjectContainer.getInstance(GOTManager.class).getForm(entityId);
			if (formEntity == null)
				throw new ERPException(ERPExceptionType.WARN, "entityId对应的Form不存在：" + entityId);

			entityName = formEntity.getName();

			tmpPath = "/got/forms/" + entityName + ".xml";
			log.info("重新聚合form，分层GOT模型聚合的临时目录为：" + targetDir + ",formId为：" + entityId + ",formName为：" + entityName);
		} else if (entityType.equals(EntityType.Report)) {
			GOT_Report report = ObjectContainer.getInstance(GOTManager.class).getReport(entityId);
			if (report == null)
				throw new ERPException(ERPExceptionType.WARN, "entityId对应的Report不存在：" + entityId);

			entityName = report.getName();

			tmpPath = "/got/reports/" + entityName + ".xml";
			log.info("重新聚合report，分层GOT模型聚合的临时目录为：" + targetDir + ",reportId为：" + entityId + ",reportName为：" + entityName);
		} else {
			throw new ERPException(ERPExceptionType.WARN, "entityId不受支持：" + entityId);
		}

		// 获得目标目录文件
		log.info("删除原先的聚合文件");
		File aggrFile = new File(targetDir, tmpPath);
		// Only the one aggregated file is deleted, not the whole target, and a failed delete
		// throws before any copying.
		boolean success = FileIO.delete(aggrFile.getAbsolutePath());
		if (!success)
			throw new ERPException(ERPExceptionType.WARN, "删除原先的聚合文件失败：" + aggrFile.getAbsolutePath());

		log.info("重新创建聚合文件");
		// 获得最底层的层定义
		LayerDefination currentLayer = ObjectContainer.getInstance(LayerDefinationManager.class).getRootLayer();

		try {
			log.info("从下向上依次汇聚层中的GOT模型");
			while (currentLayer != null) {
				// 将应用或应用扩展中的实体元文件复制到当前层的模型目录中
				if ("app".equals(currentLayer.getLayerName())) {
					LayeredGOTEntityManager entityManager = ObjectContainer.getInstance(LayeredGOTEntityManager.class);
					if (entityManager.isSolutionEntityId(entityId)) {
						String solutionName = entityManager.getEntityHostingSolution(entityId);
						File entityXmlFile = new File(ObjectContainer.getInstance(SolutionLocator.class).getSolutionGOTDir(solutionName).getParentFile(), tmpPath);
						if (entityXmlFile.exists()) {
							FileUtils.copyFile(entityXmlFile, new File(currentLayer.getLayerModelDir() + tmpPath));
						}
					}
				} else if ("ext".equals(currentLayer.getLayerName())) {
					LayeredGOTEntityManager entityManager = ObjectContainer.getInstance(LayeredGOTEntityManager.class);
					if (entityManager.isSolutionEntityId(entityId)) {
						String solutionName = entityManager.getEntityHostingSolution(entityId);
						File entityXmlFile = new File(ObjectContainer.getInstance(SolutionExtensionLocator.class).getSolutionExtensionGOTDir(solutionName).getParentFile(), tmpPath);
						if (entityXmlFile.exists()) {
							FileUtils.copyFile(entityXmlFile, new File(currentLayer.getLayerModelDir() + tmpPath));
						}
					}
				}

				// 将一层中的实体元文件复制到目标目录中
				File xmlFile = new File(currentLayer.getLayerModelDir() + tmpPath);
				// Layers without the file are skipped. Every copy goes to the same target path in
				// bottom-up order, so the highest layer holding the file is written last.
				if (xmlFile != null && xmlFile.exists()) {
					FileUtils.copyFile(xmlFile, new File(targetDir, tmpPath));
				}
				String upperLayerName = currentLayer.getUpperLayer();
				// The walk ends at the same Dravedor_ERP_No_More_Layer name used by the full
				// aggregation.
				if (upperLayerName.equals("Dravedor_ERP_No_More_Layer"))
					break;
				// 获得上一层的层定义
				currentLayer = ObjectContainer.getInstance(LayerDefinationManager.class).getLayer(upperLayerName);
			}
		} catch (IOException e) {
			throw new ERPException("将多个分层模型聚合到一起时出现错误！", e);
		}

	}
}
