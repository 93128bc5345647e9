/*
 * Starts the application with the default file-system layer repository. It checks which layers are
 * found, their order and levels, and the aggregation into Temp/aggregation, where a file in an
 * upper layer replaces the lower layer's file at the same relative path. It then edits the ext
 * layer and reaggregates a single form by its id.
 */
package dravedor.erp.framework.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import dravedor.erp.test.TestWebApp;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

/**
 * 启动时经文件系统层仓库找到各层及其顺序、级别，聚合时上层覆盖下层，并可重新聚合单个Form
 */
public class LayersTest {

	private static String read(File file) throws Exception {
		return FileUtils.readFileToString(file, StandardCharsets.UTF_8);
	}

	@Test
	public void layersAreFoundInOrderAndAggregatedUpperLayerWinning() throws Exception {
		TestWebApp webApp = new TestWebApp(Collections.<String, String>emptyMap());
		File layers = new File(webApp.getRoot(), "Project/Server/Layers");
		// ent层修改sys层的一个Form文件；资源文件同理，ext层覆盖sys层
		File sysForm = new File(layers, "sys/model/got/forms").listFiles()[0];
		File entForm = new File(layers, "ent/model/got/forms/" + sysForm.getName());
		// The appended marker makes ent's copy differ from sys's, so the aggregated file shows
		// which layer won.
		FileUtils.writeStringToFile(entForm, read(sysForm) + "<!-- ent -->", StandardCharsets.UTF_8);
		FileUtils.writeStringToFile(new File(layers, "sys/model/resource/Probe.txt"), "sys", StandardCharsets.UTF_8);
		FileUtils.writeStringToFile(new File(layers, "sys/model/resource/SysOnly.txt"), "sys", StandardCharsets.UTF_8);
		FileUtils.writeStringToFile(new File(layers, "ext/model/resource/Probe.txt"), "ext", StandardCharsets.UTF_8);
		webApp.start();
		try {
			assertTrue(ObjectContainer.getInstance(LayerRespository.class) instanceof LayerRepositoryFilesystemImpl);
			assertEquals(layers.getAbsoluteFile(), ObjectContainer.getInstance(LayerLocator.class).getLayersRoot().getAbsoluteFile());
			LayerDefinationManager manager = ObjectContainer.getInstance(LayerDefinationManager.class);
			StringBuilder order = new StringBuilder();
			// Walks up from the root layer by upper-layer name. The loop ends only because
			// getLayer returns null for ext's upper name, the sentinel.
			for (LayerDefination layer = manager.getRootLayer(); layer != null; layer = manager.getLayer(layer.getUpperLayer())) {
				order.append(layer.getLayerName()).append(manager.getLayerLevel(layer.getLayerName())).append(' ');
			}
			// Levels count from 1 at sys up to 6 at ext.
			assertEquals("sys1 dvd2 ent3 app4 plg5 ext6 ", order.toString());
			assertEquals("ext", manager.getCurrentLayer().getLayerName());
			assertEquals("Dravedor_ERP_No_More_Layer", manager.getCurrentLayer().getUpperLayer());
			assertEquals("Dravedor_ERP_No_More_Layer", manager.getRootLayer().getLowerLayer());
			// Entity files are keyed by file name without ".xml", and ent's entry points at its
			// own file rather than sys's.
			assertEquals(entForm, manager.getLayer("ent").getEntityFiles(dravedor.erp.gotmodel.core.EntityType.Form)
					.get(sysForm.getName().replace(".xml", "")));

			File aggregation = new File(webApp.getRoot(), "Temp/aggregation");
			assertEquals(read(entForm), read(new File(aggregation, "got/forms/" + sysForm.getName())));
			assertEquals("ext", read(new File(aggregation, "resource/Probe.txt")));
			// A file present only in a lower layer still reaches the aggregation.
			assertEquals("sys", read(new File(aggregation, "resource/SysOnly.txt")));

			// 重新聚合单个Form：取最上层（ext）中的文件
			String formId = read(sysForm).replaceAll("(?s).*<Form id=\"([^\"]+)\".*", "$1");
			File extForm = new File(layers, "ext/model/got/forms/" + sysForm.getName());
			FileUtils.writeStringToFile(extForm, read(sysForm) + "<!-- ext -->", StandardCharsets.UTF_8);
			// Reaggregating only this form picks the file from ext, now the topmost layer that
			// holds it.
			ObjectContainer.getInstance(LayerAggregator.class).reAggregateLayers(aggregation.getPath(), formId);
			assertEquals(read(extForm), read(new File(aggregation, "got/forms/" + sysForm.getName())));
		} finally {
			webApp.stop();
		}
	}
}
