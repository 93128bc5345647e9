/*
 * Checks that a layer has both a got folder and a resource folder under its model directory. It
 * throws an ERPException naming the first one missing.
 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import java.io.File;

/**
 * 层目录下须有模型目录model，其下有聚合时复制的got和resource目录
 */
public class LayerValidatorImpl implements LayerValidator {

	@Override
	public void validateLayer(LayerDefination layerDefination) {
		for (String dir : new String[] { layerDefination.getLayerModelDir() + "/got",
				layerDefination.getLayerResourceDir() }) {
			if (!new File(dir).isDirectory()) {
				throw new ERPException(ERPExceptionType.ERROR,
						String.format("%s层目录结构错误，不存在目录：%s", layerDefination.getLayerName(), dir));
			}
		}
	}
}
