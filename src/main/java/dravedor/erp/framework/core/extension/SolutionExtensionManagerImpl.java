/*
 * Keeps one live SolutionExtension object per solution name and drives its lifecycle.
 * registerObjects and initialize each create the instance on first use through
 * createSolutionExtension and cache it in the extensions map, so either may be called first and
 * both reach the same object. For packaged extensions, creation also deploys the extension's
 * frontend folder into the client project, and destroy removes it again. destroy clears the map
 * entry even when the extension's own destroy fails.
 */
package dravedor.erp.framework.core.extension;

import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.solution.Solution;
import dravedor.erp.framework.core.solution.SolutionManager;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class SolutionExtensionManagerImpl implements SolutionExtensionManager {

    private static Logger logger = Logger.getLogger(SolutionExtensionManagerImpl.class);

    /**
     * Keyed by solution name; entries are added lazily and removed by destroy(String).
     */
    private Map<String, SolutionExtension> extensions;

    public SolutionExtensionManagerImpl() {
        extensions = new HashMap<String, SolutionExtension>();
    }

    @Override
    public void registerObjects(String solutionName) {
        if (extensions == null) {
            throw new ERPException("方案扩展管理器未初始化");
        }

        SolutionExtension solutionExtension = extensions.get(solutionName);
        if (solutionExtension == null) {
            solutionExtension = createSolutionExtension(solutionName);
            extensions.put(solutionName, solutionExtension);
        }

        logger.info(String.format("注册%s方案扩展中的托管对象", solutionName));
        solutionExtension.registerObjects();
    }

    @Override
    public void initialize(String solutionName) {
        SolutionExtension solutionExtension = extensions.get(solutionName);
        if (solutionExtension == null) {
            solutionExtension = createSolutionExtension(solutionName);
            extensions.put(solutionName, solutionExtension);
        }

        logger.info(String.format("初始化%s方案扩展", solutionName));
        solutionExtension.initialize();
    }

    @Override
    public void destroy() {
        // The values are copied into an array first because destroy(String) removes entries from
        // the map, which would break iteration over the live view.
        SolutionExtension[] solutionExtensionsArray = extensions.values()
                .toArray(new SolutionExtension[extensions.size()]);
        for (SolutionExtension solutionExtension : solutionExtensionsArray) {
            SolutionExtensionDefinition solutionExtensionDefinition = solutionExtension.getSolutionExtensionDefinition();
            destroy(solutionExtensionDefinition.getSolutionName());
        }
    }

    @Override
    public void destroy(String solutionName) {
        SolutionExtensionDefinitionManager solutionExtensionDefinitionManager = ObjectContainer
                .getInstance(SolutionExtensionDefinitionManager.class);
        // Returns without touching the cache when the definition manager no longer knows the name,
        // so a cached instance for that name is neither destroyed nor removed.
        if (!solutionExtensionDefinitionManager.solutionExtensionExists(solutionName)) {
            return;
        }
        SolutionExtensionDefinition solutionExtensionDefinition = solutionExtensionDefinitionManager.getSolutionExtension(solutionName);
        try {
            SolutionExtension solutionExtensionInstance = extensions.get(solutionName);
            if (solutionExtensionInstance != null) {
                solutionExtensionInstance.destroy();
            }
        } catch (Exception e) {
            logger.warn(String.format("方案扩展%s销毁事件执行异常", solutionName), e);
        } finally {
            // Removing the entry in finally drops the instance even if its destroy threw, so a
            // later call creates a fresh one.
            extensions.remove(solutionName);
        }

        if (solutionExtensionDefinition.getDeploymentMode() == SolutionExtensionDeploymentMode.Package) {
			File targetFrontendDir = new File(FrameworkEnvironment.getDravedorDir(),
					String.format("Project/Client/DravedorERP/layers/%s/%s", "ext",
							solutionExtensionDefinition.getSolutionName()));
			if (targetFrontendDir.exists()) {
				try {
					// Only a directory is deleted here; a plain file at that path is left in
					// place, unlike createSolutionExtension, which deletes either.
					if (targetFrontendDir.isDirectory()) {
						FileUtils.deleteDirectory(targetFrontendDir);
					}
				} catch (IOException e) {
					logger.warn(String.format("删除方案扩展【%s】前端资源目录错误",
							solutionExtensionDefinition.getSolutionName()), e);
				}
			}
		}
    }

    private SolutionExtension createSolutionExtension(String solutionName) {

        SolutionExtensionDefinition solutionExtensionDefinition = ObjectContainer
                .getInstance(SolutionExtensionDefinitionManager.class).getSolutionExtension(solutionName);

        SolutionExtension solutionExtension = null;

        try {

            // The class comes from the definition and is instantiated through its accessible
            // no-argument constructor. A missing solution is only warned about, and null is then
            // passed to setSolution.
            Class solutionExtensionClass = solutionExtensionDefinition.loadSolutionExtensionClass();
            solutionExtension = (SolutionExtension) solutionExtensionClass.newInstance();

            Solution solution = ObjectContainer.getInstance(SolutionManager.class)
                    .getSolution(solutionName);
            if (solution == null) {
                logger.warn(String.format("方案扩展%s所扩展的方案不存在", solutionName));
            }
            solutionExtension.setSolution(solution);
            solutionExtension.setSolutionExtensionDefinition(solutionExtensionDefinition);
        } catch (InstantiationException | IllegalAccessException e) {
            throw new ERPException("根据解析的方案加载实际的方案实现类时出现错误", e);
        }
        
        // Only packaged extensions that have a frontend directory are deployed. Any existing
        // target is deleted, then the target is recreated and filled by a copy; for example,
        // solution crm goes to <Dravedor dir>/Project/Client/DravedorERP/layers/ext/crm. Delete
        // and copy errors are only logged, so the extension is still returned.
        if (solutionExtensionDefinition.getDeploymentMode() == SolutionExtensionDeploymentMode.Package) {
			File frontendDir = new File(solutionExtensionDefinition.getSolutionExtensionDir(),
					"frontend");
			if (frontendDir.exists() && frontendDir.isDirectory()) {
				File targetFrontendDir = new File(FrameworkEnvironment.getDravedorDir(),
						String.format("Project/Client/DravedorERP/layers/%s/%s", "ext",
								solutionExtensionDefinition.getSolutionName()));
				if (targetFrontendDir.exists()) {
					try {
						if (targetFrontendDir.isDirectory()) {
							FileUtils.deleteDirectory(targetFrontendDir);
						} else {
							Files.delete(targetFrontendDir.toPath());
						}
					} catch (IOException e) {
						logger.warn(String.format("删除方案扩展【%s】前端资源目录错误",
								solutionExtensionDefinition.getSolutionName()), e);
					}
				}
				targetFrontendDir.mkdirs();
				try {
					FileUtils.copyDirectory(frontendDir, targetFrontendDir, true);
				} catch (IOException e) {
					logger.warn(String.format("部署方案扩展【%s】前端资源错误",
							solutionExtensionDefinition.getSolutionName()), e);
				}
			}
		}

        return solutionExtension;
    }

    @Override
    public SolutionExtension getSolutionExtension(String solutionName) {
        // Returns null until registerObjects or initialize has created the instance, and again
        // after destroy.
        return extensions.get(solutionName);
    }
}
