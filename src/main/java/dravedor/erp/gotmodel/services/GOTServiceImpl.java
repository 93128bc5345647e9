/*
 * Exposes the GOT model to clients: it serves the model as bytes, rebuilds it globally, per
 * solution or per form, and then publishes a matching event so listeners see the rebuilt model.
 * Methods look up framework singletons through ObjectContainer and hold no state of their own,
 * apart from a static lock used by global reinitialization. Other methods read solution, plugin
 * and extension definitions for three jobs: to decide which solutions are deployed from source, to
 * describe which frontend css and js files exist per layer, and to assemble a solution's main menu
 * with the commands returned after client loading. Form loading, lookups and reports are passed to
 * helpers.
 */
package dravedor.erp.gotmodel.services;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import dravedor.erp.framework.cache.CacheHelper;
import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.LayerDeploymentMode;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.extension.SolutionExtension;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinition;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinitionManager;
import dravedor.erp.framework.core.extension.SolutionExtensionDeploymentMode;
import dravedor.erp.framework.core.extension.SolutionExtensionManager;
import dravedor.erp.framework.core.plugin.SolutionPlugin;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.plugin.SolutionPluginDeploymentMode;
import dravedor.erp.framework.core.plugin.SolutionPluginManager;
import dravedor.erp.framework.core.solution.Solution;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDeploymentMode;
import dravedor.erp.framework.core.solution.SolutionManager;
import dravedor.erp.framework.event.ApplicationEventHelper;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.core.Relation1N;
import dravedor.erp.gotmodel.event.InitializeFormEvent;
import dravedor.erp.gotmodel.event.InitializeGlobalEvent;
import dravedor.erp.gotmodel.event.InitializeSolutionEvent;
import dravedor.erp.gotmodel.form.datasource.FormDataSourceGroupArg;
import dravedor.erp.gotmodel.form.datasource.FormDataSourceGroupResult;
import dravedor.erp.gotmodel.form.formlookup.DravedorFormLookupHelper;
import dravedor.erp.gotmodel.form.load.FormWholeObject;
import dravedor.erp.gotmodel.form.remote.CommandArg;
import dravedor.erp.gotmodel.form.remote.CommandResult;
import dravedor.erp.gotmodel.gotnode.GOTJSONTranslator;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_Form;
import dravedor.erp.gotmodel.report.DravedorReport;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * 操作GOT模型的服务接口
 */
public class GOTServiceImpl implements GOTService {

    @Override
    public byte[] getGOT() {
        // Delegates wholly to GOTManager; this method adds no caching or conversion of its own.
        return ObjectContainer.getInstance(GOTManager.class).getGOTJSONByte();
    }

    @Override
    public byte[] reInitGOT(boolean resetHibernate) {
        // Serialized on the static lock so that a second global reinitialization cannot start
        // between this rebuild and the event that announces it; the event is published only after
        // the rebuild returns.
        synchronized (lock) {
            ObjectContainer.getInstance(GOTManager.class).reInitializeGlobal();
            ApplicationEventHelper.publishApplicationEvent(new InitializeGlobalEvent());
        }
        return null;
    }

    /**
     * Static, so every instance shares it; only reInitGOT locks on it.
     */
    private static Object lock = new Object();

    @Override
    public List<String> getInitSolutions() {
        // A solution is listed when it is deployed from source itself; failing that, when any of
        // its plugins is source-deployed; failing both, when its extension exists and is
        // source-deployed. Each definition is checked once, in getSolutions order. Example: a
        // packaged solution with one source plugin is listed, while a packaged one with only
        // packaged plugins and no extension is not.
        List<String> solutions = new ArrayList<>();
        SolutionDefinitionManager solutionDefinitionManager = ObjectContainer.getInstance(SolutionDefinitionManager.class);
        SolutionPluginDefinitionManager solutionPluginDefinitionManager = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class);
        SolutionExtensionDefinitionManager extensionDefinitionManager = ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class);
        List<SolutionDefinition> solutionDefinitions = solutionDefinitionManager.getSolutions();
        for (SolutionDefinition solutionDefinition : solutionDefinitions) {
            String solutionName = solutionDefinition.getSolutionName();
            if (solutionDefinition.getDeploymentMode() == SolutionDeploymentMode.Source) {
                solutions.add(solutionDefinition.getSolutionName());
            } else {
                // Plugins are filtered again by solution name and kept only if source-deployed;
                // only whether the resulting list is empty matters.
                List<SolutionPluginDefinition> sourceSolutionPluginDefinition = solutionPluginDefinitionManager.getSolutionPlugins(solutionName).stream()
                        .filter(definition -> definition.getSolutionName().equals(solutionName))
                        .filter(definition -> definition.getDeploymentMode() == SolutionPluginDeploymentMode.Source)
                        .collect(Collectors.toList());
                if (sourceSolutionPluginDefinition.size() > 0) {
                    solutions.add(solutionName);
                } else if (extensionDefinitionManager.solutionExtensionExists(solutionDefinition.getSolutionName())) {
                    SolutionExtensionDefinition extensionDefinition = extensionDefinitionManager.getSolutionExtension(solutionName);
                    if (extensionDefinition.getDeploymentMode() == SolutionExtensionDeploymentMode.Source) {
                        solutions.add(solutionDefinition.getSolutionName());
                    }
                }
            }
        }
        return solutions;
    }

    @Override
    public void reInitSolution(String solutionName) {
        // The model is rebuilt before the event goes out, so listeners of InitializeSolutionEvent
        // read the refreshed solution; unlike reInitGOT this path takes no lock.
        ObjectContainer.getInstance(GOTManager.class).reInitializeSolution(solutionName);
        ApplicationEventHelper.publishApplicationEvent(new InitializeSolutionEvent(solutionName));
    }

    /**
     * 重新加载更新了的form
     *
     * @param formId form的id
     * @return 是否初始化成功
     */
    @Override
    public boolean reInitForm(String formId) {
        // Same order as reInitSolution: rebuild the form, then publish. The method returns true
        // unconditionally and has no false path.
        ObjectContainer.getInstance(GOTManager.class).reInitializeForm(formId);
        ApplicationEventHelper.publishApplicationEvent(new InitializeFormEvent(formId));
        return true;
    }

    @Override
    public List<Relation1N> getAllRelations() {
        // Relations are read from the global cache keyed by GOTManager and Relation1N, not rebuilt
        // here. An absent entry is raised as an ERPException rather than returned as an empty
        // list, so callers never receive null.
        List<Relation1N> relations = (List<Relation1N>) CacheHelper.getGlobalCache(GOTManager.class, Relation1N.class);
        if (relations == null) {
            throw new ERPException(ERPExceptionType.ERROR, "获取Relation1N错误");
        }
        return relations;
    }

    @Override
    public String getClientDevConfigure() {
        // Builds one JSON object per layer, walking from the root layer upward through
        // getUpperLayer, and returns the array as a string. Each object has "name". The app and
        // ext layers add an entry per solution, plg adds entries per solution and then per plugin,
        // and any other layer carries "css" and "js" itself. "css" maps a form entity name to true
        // only when a matching .css file exists; "js" tells whether the named .js file exists.
        JSONArray clientDevConfigure = new JSONArray();
        LayerDefinationManager layerDefinationManager = ObjectContainer.getInstance(LayerDefinationManager.class);
        LayerDefination layerDefination = layerDefinationManager.getRootLayer();
        while (layerDefination != null) {
            JSONObject layerConfigure = new JSONObject();
            layerConfigure.put("name", layerDefination.getLayerName());
            // Example: layer app, solution crm deployed from source with forms Customer and Order,
            // where only Customer.css and crm.js exist under layers/app/crm, gives
            // {"name":"app","crm":{"css":{"Customer":true},"js":true}}.
            if ("app".equals(layerDefination.getLayerName())) {
                List<SolutionDefinition> solutionDefinitions = ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolutions();
                for (SolutionDefinition solutionDefinition : solutionDefinitions) {
                    File frontendDir;
                    // Source-deployed solutions read files from the client project tree under the
                    // Dravedor directory, keyed by layer and solution name; packaged ones use the
                    // frontend folder inside the solution directory.
                    if (solutionDefinition.getDeploymentMode() == SolutionDeploymentMode.Source) {
                        frontendDir = new File(FrameworkEnvironment.getDravedorDir(), String.format("Project/Client/DravedorERP/layers/%s/%s", layerDefination.getLayerName(), solutionDefinition.getSolutionName()));
                    } else {
                        frontendDir = new File(solutionDefinition.getSolutionDir(), "frontend");
                    }
                    // new JSONObject(true) is fastjson's ordered variant, so keys keep their
                    // insertion order in the output.
                    JSONObject solutionConfigure = new JSONObject(true);
                    JSONObject cssConfigure = new JSONObject(true);
                    Map<String, ?> formEntityFiles = solutionDefinition.getEntityFiles(EntityType.Form);
                    Iterator<String> iterator = formEntityFiles.keySet().iterator();
                    while (iterator.hasNext()) {
                        String entityName = iterator.next();
                        File entityCssFile = new File(frontendDir, String.format("%s.css", entityName));
                        // Both checks are needed so that a directory named like Entity.css is not
                        // counted as a stylesheet.
                        if (entityCssFile.exists() && entityCssFile.isFile()) {
                            cssConfigure.put(entityName, true);
                        }
                    }
                    solutionConfigure.put("css", cssConfigure);
                    // The js file is named after the solution, not an entity; a missing file gives
                    // false rather than leaving the key out.
                    File layerJsFile = new File(frontendDir, String.format("%s.js", solutionDefinition.getSolutionName()));
                    solutionConfigure.put("js", layerJsFile.exists() && layerJsFile.isFile());
                    layerConfigure.put(solutionDefinition.getSolutionName(), solutionConfigure);
                }
            } else if ("plg".equals(layerDefination.getLayerName())) {
                List<SolutionPluginDefinition> solutionPluginDefinitions = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugins();
                for (SolutionPluginDefinition solutionPluginDefinition : solutionPluginDefinitions) {
                    File frontendDir;
                    if (solutionPluginDefinition.getDeploymentMode() == SolutionPluginDeploymentMode.Source) {
                        // Source plugins add one more level, the plugin name, under the solution
                        // folder.
                        frontendDir = new File(FrameworkEnvironment.getDravedorDir(), String.format("Project/Client/DravedorERP/layers/%s/%s/%s", layerDefination.getLayerName(), solutionPluginDefinition.getSolutionName(), solutionPluginDefinition.getName()));
                    } else {
                        frontendDir = new File(solutionPluginDefinition.getSolutionPluginDir(), "frontend");
                    }
                    JSONObject solutionPluginConfigure = new JSONObject(true);
                    JSONObject cssConfigure = new JSONObject(true);
                    Map<String, ?> formEntityFiles = solutionPluginDefinition.getEntityFiles(EntityType.Form);
                    Iterator<String> iterator = formEntityFiles.keySet().iterator();
                    while (iterator.hasNext()) {
                        String entityName = iterator.next();
                        File entityCssFile = new File(frontendDir, String.format("%s.css", entityName));
                        if (entityCssFile.exists() && entityCssFile.isFile()) {
                            cssConfigure.put(entityName, true);
                        }
                    }
                    solutionPluginConfigure.put("css", cssConfigure);
                    // The plugin's own name names its js file.
                    File layerJsFile = new File(frontendDir, String.format("%s.js", solutionPluginDefinition.getName()));
                    solutionPluginConfigure.put("js", layerJsFile.exists() && layerJsFile.isFile());
                    // Plugins of the same solution share one nested object, created on first use.
                    // For example, plugins p1 and p2 of crm yield "crm":{"p1":{...},"p2":{...}}.
                    // This inner object is created unordered, unlike the per-plugin objects.
                    JSONObject solutionPlugins = layerConfigure.getJSONObject(solutionPluginDefinition.getSolutionName());
                    if (solutionPlugins == null) {
                        solutionPlugins = new JSONObject();
                        layerConfigure.put(solutionPluginDefinition.getSolutionName(), solutionPlugins);
                    }
                    solutionPlugins.put(solutionPluginDefinition.getName(), solutionPluginConfigure);
                }
            } else if ("ext".equals(layerDefination.getLayerName())) {
                List<SolutionExtensionDefinition> solutionExtensionDefinitions = ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class).getSolutionExtensions();
                for (SolutionExtensionDefinition solutionExtensionDefinition : solutionExtensionDefinitions) {
                    File frontendDir;
                    if (solutionExtensionDefinition.getDeploymentMode() == SolutionExtensionDeploymentMode.Source) {
                        // Extensions follow the app layout, keyed by solution name only, so a
                        // later extension with the same solution name replaces the earlier entry.
                        frontendDir = new File(FrameworkEnvironment.getDravedorDir(), String.format("Project/Client/DravedorERP/layers/%s/%s", layerDefination.getLayerName(), solutionExtensionDefinition.getSolutionName()));
                    } else {
                        frontendDir = new File(solutionExtensionDefinition.getSolutionExtensionDir(), "frontend");
                    }
                    JSONObject solutionConfigure = new JSONObject(true);
                    JSONObject cssConfigure = new JSONObject(true);
                    Map<String, ?> formEntityFiles = solutionExtensionDefinition.getEntityFiles(EntityType.Form);
                    Iterator<String> iterator = formEntityFiles.keySet().iterator();
                    while (iterator.hasNext()) {
                        String entityName = iterator.next();
                        File entityCssFile = new File(frontendDir, String.format("%s.css", entityName));
                        if (entityCssFile.exists() && entityCssFile.isFile()) {
                            cssConfigure.put(entityName, true);
                        }
                    }
                    solutionConfigure.put("css", cssConfigure);
                    File layerJsFile = new File(frontendDir, String.format("%s.js", solutionExtensionDefinition.getSolutionName()));
                    solutionConfigure.put("js", layerJsFile.exists() && layerJsFile.isFile());
                    layerConfigure.put(solutionExtensionDefinition.getSolutionName(), solutionConfigure);
                }
            } else {
                File frontendDir;
                // Any other layer has no solution level: its css flags and its js file, named
                // after the layer, sit directly in the layer object.
                if (layerDefination.getDeploymentMode() == LayerDeploymentMode.Source) {
                    frontendDir = new File(FrameworkEnvironment.getDravedorDir(), String.format("Project/Client/DravedorERP/layers/%s", layerDefination.getLayerName()));
                } else {
                    frontendDir = new File(layerDefination.getLayerDir(), "frontend");
                }
                JSONObject cssConfigure = new JSONObject(true);
                Map<String, ?> formEntityFiles = layerDefination.getEntityFiles(EntityType.Form);
                Iterator<String> iterator = formEntityFiles.keySet().iterator();
                while (iterator.hasNext()) {
                    String entityName = iterator.next();
                    File entityCssFile = new File(frontendDir, String.format("%s.css", entityName));
                    if (entityCssFile.exists() && entityCssFile.isFile()) {
                        cssConfigure.put(entityName, true);
                    }
                }
                layerConfigure.put("css", cssConfigure);
                File layerJsFile = new File(frontendDir, String.format("%s.js", layerDefination.getLayerName()));
                layerConfigure.put("js", layerJsFile.exists() && layerJsFile.isFile());
            }
            clientDevConfigure.add(layerConfigure);
            // The walk ends when the upper layer is null or equals the end marker. Otherwise the
            // next layer is looked up by name, and a null lookup also ends the while loop.
            if ("Dravedor_ERP_No_More_Layer".equals(layerDefination.getUpperLayer()) || layerDefination.getUpperLayer() == null) {
                break;
            }
            layerDefination = layerDefinationManager.getLayer(layerDefination.getUpperLayer());
        }
        return clientDevConfigure.toJSONString();
    }

    @Override
    public String getFormByName(String formName) {
        // A null name is rejected with a warning-level ERPException before any lookup; the result
        // is the form's XML text.
        if (formName == null) {
            throw new ERPException(ERPExceptionType.WARN, "画面的名称为空");
        }
        GOT_Form form = ObjectContainer.getInstance(GOTManager.class).getEntityByName(GOT_Form.class, formName);
        return form.getEntityXml();
    }

    @Override
    public FormWholeObject loadFormWhole(String menuItemId, String formId, String userId, String md5Standard, String md5PrefetchCommandResult, String md5UserSet, Map<String, String> mapMd5Authority) {
        // With no menu item, formId may be a form name instead of an id. If its last dot-separated
        // segment, or the whole string when it has no dot, does not start with "4", it is resolved
        // to the form's id through GOTManager. Example: "sales.Order" is resolved, while
        // "sales.4101" and "4101" are kept as given.
        if (menuItemId == null && formId != null && ((formId.contains(".") && !formId.substring(formId.lastIndexOf(".") + 1).startsWith("4")) || (!formId.contains(".") && !formId.startsWith("4")))) {
            formId = ObjectContainer.getInstance(GOTManager.class).getEntityByName(GOT_Form.class, formId).getId();
        }
        FormLoadService formLoadService = ObjectContainer.getInstance(FormLoadService.class);
        // Usage counters are updated only when a FormLoadService is available, so loading proceeds
        // without one. One Authority count is added per user group key in mapMd5Authority.
        if (formLoadService != null) {
            formLoadService.addCountByFormId("Standard", formId);
            formLoadService.addCountByFormIdMenuItemIdUserId("UserSet", formId, menuItemId, userId);
            if (mapMd5Authority != null) {
                for (String userGroupId : mapMd5Authority.keySet()) {
                    formLoadService.addCountByMenuItemIdUserGroupId("Authority", menuItemId, userGroupId);
                }
            }
        }
        // The resolved formId, not the one passed in, goes into the FormWholeObject.
        return new FormWholeObject(menuItemId, formId, userId, md5Standard, md5PrefetchCommandResult, md5UserSet, mapMd5Authority);
    }

    @Override
    public dravedor.erp.gotmodel.form.load.dataset.FormWholeObject loadDataSetFormWhole(String dataSetName, String userId, String md5Standard, String md5PrefetchCommandResult) {
        // The dataset variant shares the simple name FormWholeObject, so the fully qualified type
        // is needed; it counts nothing and resolves no names.
        return new dravedor.erp.gotmodel.form.load.dataset.FormWholeObject(dataSetName, userId, md5Standard, md5PrefetchCommandResult);
    }

    @Override
    public FormDataSourceGroupResult doLookup(String fieldName, String filterFieldName, String baseFilter, Object queryObject, boolean dataPaging, int startIndex, int pageSize, boolean fromFirst) {
        // Pass-through: paging and filtering are handled entirely by DravedorFormLookupHelper.
        return DravedorFormLookupHelper.doLookup(fieldName, filterFieldName, baseFilter, queryObject, dataPaging, startIndex, pageSize, fromFirst);
    }

    @Override
    public String callReport(String strCondition, CommandArg arg) {
        return DravedorReport.callReport(strCondition, arg);
    }

    @Override
    public FormDataSourceGroupResult doLookupRecordRestore(FormDataSourceGroupArg arg) {
        return DravedorFormLookupHelper.doRecordRestore(arg);
    }

    @Override
    public String getMainMenu(String solutionName) {
        return ObjectContainer.getInstance(GOTJSONTranslator.class).translatorSolutionMainMenu(solutionName);
    }

    @Override
    public Map<String, Object> loadSolutionWhole(String solutionName) {
        // A null name fails with NullPointerException and an unknown or unloaded one with
        // ERPException. The returned map holds "MainMenu" and "AfterLoadingCommand"; the latter is
        // null when no step returns tasks.
        Objects.requireNonNull(solutionName, "方案名称不允许为空");
        SolutionDefinition solutionDefinition = ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolution(solutionName);
        if (solutionDefinition == null) {
            throw new ERPException(String.format("加载解决方案%s错误，无效的方案名称或方案未加载", solutionName));
        }
        Map<String, Object> solutionWhole = new HashMap<>();
        solutionWhole.put("MainMenu", getMainMenu(solutionName));
        CommandResult commandResult = null;
        SolutionExtensionDefinitionManager extensionDefinitionManager = ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class);
        // With an extension, its onClientAfterLoading result takes precedence, and plugins are
        // consulted only when it returns null. A non-null extension result is kept as it is, even
        // with no tasks. The solution's own result is appended last in either case.
        if (extensionDefinitionManager.solutionExtensionExists(solutionName)) {
            SolutionExtension solutionExtension = ObjectContainer.getInstance(SolutionExtensionManager.class).getSolutionExtension(solutionName);
            Objects.requireNonNull(solutionExtension, String.format("获取%s方案扩展实例为空", solutionName));
            commandResult = solutionExtension.onClientAfterLoading();
            if (commandResult == null) {
                // Plugin names are mapped to instances, and names with no instance are dropped
                // rather than failing.
                List<SolutionPlugin> solutionPlugins = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugins(solutionName).stream()
                        .map(SolutionPluginDefinition::getName)
                        .map(ObjectContainer.getInstance(SolutionPluginManager.class)::getSolutionPlugin)
                        .filter(solutionPlugin -> solutionPlugin != null)
                        .collect(Collectors.toList());
                for (SolutionPlugin solutionPlugin : solutionPlugins) {
                    CommandResult pluginResult = solutionPlugin.onClientAfterLoading();
                    // Null or task-free results are skipped, and the aggregate CommandResult is
                    // created lazily, so it stays null when nothing contributes.
                    if (pluginResult == null || pluginResult.getCommandTasks().isEmpty()) {
                        continue;
                    }
                    if (commandResult == null) {
                        commandResult = new CommandResult();
                    }
                    commandResult.appendCommandResult(pluginResult);
                }
            }
            // The solution instance must exist. Example: the extension returns null, plugin A has
            // two tasks and the solution has one; the result is built from A's result and then the
            // solution's.
            Solution solution = ObjectContainer.getInstance(SolutionManager.class).getSolution(solutionName);
            Objects.requireNonNull(solution, String.format("获取%s方案实例为空", solutionName));
            CommandResult solutionResult = solution.onClientAfterLoading();
            if (solutionResult != null && !solutionResult.getCommandTasks().isEmpty()) {
                if (commandResult == null) {
                    commandResult = new CommandResult();
                }
                commandResult.appendCommandResult(solutionResult);
            }
        } else {
            // Without an extension, every available plugin contributes, then the solution, with
            // the same skipping of empty results.
            List<SolutionPlugin> solutionPlugins = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugins(solutionName).stream()
                    .map(SolutionPluginDefinition::getName)
                    .map(ObjectContainer.getInstance(SolutionPluginManager.class)::getSolutionPlugin)
                    .filter(solutionPlugin -> solutionPlugin != null)
                    .collect(Collectors.toList());
            for (SolutionPlugin solutionPlugin : solutionPlugins) {
                CommandResult pluginResult = solutionPlugin.onClientAfterLoading();
                if (pluginResult == null || pluginResult.getCommandTasks().isEmpty()) {
                    continue;
                }
                if (commandResult == null) {
                    commandResult = new CommandResult();
                }
                commandResult.appendCommandResult(pluginResult);
            }
            Solution solution = ObjectContainer.getInstance(SolutionManager.class).getSolution(solutionName);
            Objects.requireNonNull(solution, String.format("获取%s方案实例为空", solutionName));
            CommandResult solutionResult = solution.onClientAfterLoading();
            if (solutionResult != null && !solutionResult.getCommandTasks().isEmpty()) {
                if (commandResult == null) {
                    commandResult = new CommandResult();
                }
                commandResult.appendCommandResult(solutionResult);
            }
        }
        solutionWhole.put("AfterLoadingCommand", commandResult);
        return solutionWhole;
    }

}
