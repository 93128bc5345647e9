package dravedor.erp.framework.core.solution;

import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinition;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinitionManager;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.util.FileUtils;
import dravedor.erp.gotmodel.core.EntityType;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.function.Function;

public class SolutionEntityCombinerImpl implements SolutionEntityCombiner {
    private static Logger log = Logger.getLogger(SolutionEntityCombinerImpl.class);

    @Override
    public void combineSolutionEntities() {
        for (SolutionDefinition solution : ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolutions()) {
            // Solutions and extensions pass the solution name and plugins pass their own name;
            // combine uses this name only in its log and error messages.
            combine("app", solution.getSolutionName(), solution::getEntityFiles);
        }
        for (SolutionPluginDefinition plugin : ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugins()) {
            combine("plg", plugin.getName(), plugin::getEntityFiles);
        }
        for (SolutionExtensionDefinition extension : ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class).getSolutionExtensions()) {
            combine("ext", extension.getSolutionName(), extension::getEntityFiles);
        }
    }

    //将实体文件复制到层模型目录的got/<实体类型目录>中
    private void combine(String layerName, String name, Function<EntityType, Map<String, File>> entityFiles) {
        // For layer model directory M, entity folder F and file x.xml, the copy target is
        // M/got/F/x.xml.
        File gotDir = new File(ObjectContainer.getInstance(LayerDefinationManager.class).getLayer(layerName).getLayerModelDir(), "got");
        log.info(String.format("合并%s的GOT实体到%s层", name, layerName));
        try {
            for (EntityType entityType : EntityType.values()) {
                // The entity-name keys of the map are ignored; each file keeps its own name.
                for (File file : entityFiles.apply(entityType).values()) {
                    FileUtils.copyFile(file, new File(gotDir, entityType.getFolder() + "/" + file.getName()));
                }
            }
        } catch (IOException e) {
            throw new ERPException(String.format("合并%s的GOT实体到%s层时出现错误", name, layerName), e);
        }
    }
}
