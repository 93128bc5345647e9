/*
 * Finds solution plugins under a root laid out as root/layer/plugin, where each plugin is either a
 * .plugin zip archive or an unpacked directory, and builds a SolutionPluginDefinition for each
 * from its ApplicationPlugin.xml. resolveSolutionPlugins walks the layer directories and keeps the
 * entries accepted by isSolutionPluginFile or isSolutionPluginDir. It passes each one to
 * resolveSolutionPlugin, which unpacks archives into a temp directory and then parses through
 * resolveSolutionPluginFromDir. Plugins that share an id are reconciled so a Package copy wins
 * over a Source copy, and the result is sorted by name. haveSolutionPlugins only reports whether
 * any valid entry exists.
 */
package dravedor.erp.framework.core.plugin;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.tools.ZipUtil;
import dravedor.erp.framework.util.FileUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.InputSource;

public class SolutionPluginResolverImpl implements SolutionPluginResolver{

	private static Logger logger = Logger.getLogger(SolutionPluginResolverImpl.class);
	
	/**
	 * Returns an empty list when the root holds no layer directories or no valid entries, and
	 * throws ERPException when the path is missing or not a directory. An entry that fails to
	 * parse is logged and skipped, but two copies of one id in the same deployment mode end the
	 * whole call with an exception.
	 */
	@Override
	public List<SolutionPluginDefinition> resolveSolutionPlugins(String solutionPluginsPath) throws IOException {
		logger.info(String.format("开始解析方案插件集合，方案插件的根目录为：%s", solutionPluginsPath));
		List<SolutionPluginDefinition> solutionPlugins = new ArrayList<SolutionPluginDefinition>();
		
		File solutionPluginsDir = new File(solutionPluginsPath);
		if(solutionPluginsDir.exists() && solutionPluginsDir.isDirectory()){
			List<File> solutionPluginFiles = new ArrayList<File>();
			// Only first-level subdirectories count as layer directories, so files lying directly
			// under the root are ignored.
			File[] solutionPluginRoots = solutionPluginsDir.listFiles(new FileFilter() {
				@Override
				public boolean accept(File file) {
					return file.isDirectory();
				}
			});
			for(File solutionPluginRoot : solutionPluginRoots){
				// Applies the same file-or-directory test that resolveSolutionPlugin checks, so
				// only candidate entries reach parsing.
				File[] files = solutionPluginRoot.listFiles(new FileFilter() {
					@Override
					public boolean accept(File file) {
						if(file.isFile()){
							return isSolutionPluginFile(file);
						}else if(file.isDirectory()){
							return isSolutionPluginDir(file);
						}
						return false;
					}
				});
				// Sorting is per layer, so the combined list is grouped by layer in listFiles
				// order, which the platform does not fix, and by file name within each layer.
				if(files != null && files.length > 0){
					//对插件按照名称的自然顺序排序
					Arrays.sort(files, new Comparator<File>(){
						@Override
						public int compare(File o1, File o2){
							return o1.getName().compareTo(o2.getName());
						}
					});
					solutionPluginFiles.addAll(Arrays.asList(files));
				}
			}
			logger.info(String.format("遍历解析目录中的方案插件集，共找到%s个插件包或插件文件夹", solutionPluginFiles.size()));

			// stream() is sequential, so entries are handled one at a time in list order, and that
			// order decides which copy counts as already present when ids collide.
			solutionPluginFiles.stream().forEach(file ->{
				logger.info(String.format("开始解析方案插件集合：%s", file.getName()));
				SolutionPluginDefinition solutionPlugin = null;
				try{
					solutionPlugin = resolveSolutionPlugin(file);
				}catch(Exception e){
					// Skipping here keeps one broken plugin from stopping the rest.
					logger.warn(String.format("插件解析错误：%s", file.getName()), e);
					return;
				}
				synchronized(solutionPlugins){
					SolutionPluginDefinition existedSolutionPlugin = findSolutionPluginById(solutionPlugins, solutionPlugin.getId());
					if(existedSolutionPlugin == null){
						// New ids go to the front, but the final name sort decides the order;
						// because Collections.sort is stable, plugins with equal names end up in
						// reverse processing order.
						solutionPlugins.add(0, solutionPlugin);
					} else {
						// This warning is logged for every collision, including the cases below
						// that then throw.
						logger.warn(String.format("系统中存在两个Id为%s方案插件，将以Package部署模式的方案插件优先！", solutionPlugin.getId()));
						// Source then Package replaces the source copy, and Package then Source
						// drops the new source copy. The same mode twice throws an ERPException
						// outside the try above, so it escapes forEach and resolveSolutionPlugins
						// returns nothing.
						if(existedSolutionPlugin.getDeploymentMode() == SolutionPluginDeploymentMode.Source && solutionPlugin.getDeploymentMode() == SolutionPluginDeploymentMode.Package){
							removeSolutionPluginsById(solutionPlugins, solutionPlugin.getId());
							solutionPlugins.add(0, solutionPlugin);
						}else if(existedSolutionPlugin.getDeploymentMode() == SolutionPluginDeploymentMode.Package && solutionPlugin.getDeploymentMode() == SolutionPluginDeploymentMode.Source){
							//不做任何动作
						}else if(existedSolutionPlugin.getDeploymentMode() == SolutionPluginDeploymentMode.Package && solutionPlugin.getDeploymentMode() == SolutionPluginDeploymentMode.Package){
							throw new ERPException(ERPExceptionType.WARN, String.format("系统中存在两个Package部署模式的%s方案插件！", solutionPlugin.getId()));
						}else if(existedSolutionPlugin.getDeploymentMode() == SolutionPluginDeploymentMode.Source && solutionPlugin.getDeploymentMode() == SolutionPluginDeploymentMode.Source){
							throw new ERPException(ERPExceptionType.WARN, String.format("系统中存在两个源代码部署模式的%s方案插件！", solutionPlugin.getId()));
						}
					}
				}
			});
			
			// Final order follows the name element from ApplicationPlugin.xml, not the file name
			// or the id.
			Collections.sort(solutionPlugins, new Comparator<SolutionPluginDefinition>(){
				@Override
				public int compare(SolutionPluginDefinition o1, SolutionPluginDefinition o2){
					return o1.getName().compareTo(o2.getName());
				}
			});
		}else{
			throw new ERPException(ERPExceptionType.WARN, String.format("指定的路径并不是一个合法的方案插件集合定义根目录：%s", solutionPluginsPath));
		}
		return solutionPlugins;
	}
	
	/**
	 * 根据插件的Id查找插件集合中的插件定义
	 * @param solutionPlugins
	 * @param solutionPluginId
	 * @return
	 */
	private SolutionPluginDefinition findSolutionPluginById(List<SolutionPluginDefinition> solutionPlugins, String solutionPluginId){
		// Compares ids exactly and case-sensitively, returning the first match or null.
		for(SolutionPluginDefinition solutionPlugin : solutionPlugins){
			if(solutionPlugin.getId().equals(solutionPluginId)){
				return solutionPlugin;
			}
		}
		return null;
	}
	
	/**
	 * 根据插件的Id从插件集合中移除插件定义
	 * @param solutionPlugins
	 * @param solutionPluginId
	 */
	private void removeSolutionPluginsById(List<SolutionPluginDefinition> solutionPlugins, String solutionPluginId){
		// Walking backwards means removing index i does not shift the indexes still to be visited,
		// and every entry with the id is removed, not just the first.
		for(int i = solutionPlugins.size() - 1; i >= 0; i--){
			if(solutionPlugins.get(i).getId().equals(solutionPluginId)){
				solutionPlugins.remove(i);
			}
		}
	}

	/**
	 * 从方案插件根目录进行解析，得到插件的定义
	 * @param solutionPluginPath
	 * @return
	 */
	@Override
	public SolutionPluginDefinition resolveSolutionPlugin(File solutionPluginPath) throws IOException{
		SolutionPluginDefinition solutionPlugin = null;
		// The deployment mode is set here from the form of the entry, after parsing; the two
		// resolve helpers never set it themselves.
		if(solutionPluginPath.isFile() && isSolutionPluginFile(solutionPluginPath)){
			solutionPlugin = resolveSolutionPluginFromArchive(solutionPluginPath.getAbsolutePath());
			solutionPlugin.setDeploymentMode(SolutionPluginDeploymentMode.Package);
		} else if(solutionPluginPath.isDirectory() && isSolutionPluginDir(solutionPluginPath)){
			solutionPlugin = resolveSolutionPluginFromDir(solutionPluginPath);
			solutionPlugin.setDeploymentMode(SolutionPluginDeploymentMode.Source);
		} else {
			// Anything else is rejected, including a directory that lacks part of the layout
			// isSolutionPluginDir requires.
			throw new ERPException(String.format("%s并不是符合方案插件规范的got包！", solutionPluginPath.getName()));
		}
		
		return solutionPlugin;
	}
	
	/**
	 * 从方案插件zip文件中进行解压，得到插件的定义
	 * @param solutionPluginPath
	 * @return
	 */
	private SolutionPluginDefinition resolveSolutionPluginFromArchive(String solutionPluginPath) throws IOException {
		File solutionPluginFile = new File(solutionPluginPath);
		
		//解压插件
		File tmpDir = FileUtils.getTempDirectory();
		// For sales.plugin this gives <temp>/unpackplugins/sales@<random UUID>; File resolves the
		// leading slash against tmpDir.
		File solutionPluginTempDir = new File(tmpDir, String.format("/unpackplugins/%s@%s",
				FilenameUtils.getBaseName(solutionPluginFile.getName()), UUID.randomUUID().toString()));
		// A leftover directory with this name is removed first. If that delete fails, the code
		// falls back to a bare UUID directory directly under the temp directory.
		if(solutionPluginTempDir.exists()){
			if(solutionPluginTempDir.isDirectory()){
				try{
					FileUtils.deleteDirectory(solutionPluginTempDir);
				}catch(IOException e){
					solutionPluginTempDir = new File(tmpDir, UUID.randomUUID().toString());
				}
			} else {
				solutionPluginTempDir.delete();
			}
		}
		solutionPluginTempDir.mkdirs();
		// The unpacked directory stays in place because the returned definition's plugin, model
		// and binary directories all point into it.
		ZipUtil.unZipFiles(solutionPluginPath, solutionPluginTempDir.getAbsolutePath());

		//然后按照解压缩后的目录进行方案插件解析
		return resolveSolutionPluginFromDir(solutionPluginTempDir);
	}
	
	/**
	 * 从方案插件的解压目录中进行解析，得到插件的定义
	 * @param solutionPluginDir
	 * @return
	 */
	private SolutionPluginDefinition resolveSolutionPluginFromDir(File solutionPluginDir){
		// Only model and binary are required here. Unpacked archives never go through
		// isSolutionPluginDir, so they face just these two checks plus the read of
		// ApplicationPlugin.xml.
		File modelDir = new File(solutionPluginDir, "model");
		if(!modelDir.isDirectory() || !modelDir.exists()){
			throw new ERPException(ERPExceptionType.ERROR,  String.format("方案插件目录结构错误：%s", solutionPluginDir.getAbsolutePath()));
		}
		
		File binaryDir = new File(solutionPluginDir, "binary");
		if(!binaryDir.isDirectory() || !binaryDir.exists()){
			throw new ERPException(ERPExceptionType.ERROR, String.format("方案插件目录结构错误：%s", solutionPluginDir.getAbsolutePath()));
		}
		
		try{
			//检查模型目录下是否有GOT资源模型的包文件，如果有，则解压缩到临时目录，后续按照临时目录的模型文件进行处理解析
			File[] gotPackageFiles = modelDir.listFiles(new FileFilter() {
				@Override
				public boolean accept(File file) {
					if(file.isFile() && file.getName().endsWith(".got")){
						return true;
					}
					return false;
				}
			});
			// With exactly one .got file (case-sensitive suffix), it is unpacked into a fresh temp
			// directory that replaces modelDir, so the definition's model directory points at the
			// unpacked copy. With none, the model directory is used as it is, and with more than
			// one the plugin is rejected.
			if(gotPackageFiles != null && gotPackageFiles.length != 0){
				if(gotPackageFiles.length == 1){
					File unpackPluginGOTModelDir = new File(FileUtils.getTempDirectory(), UUID.randomUUID().toString());
					unpackPluginGOTModelDir.mkdirs();
					ZipUtil.unZipFiles(gotPackageFiles[0].getAbsolutePath(), unpackPluginGOTModelDir.getAbsolutePath());
					modelDir = unpackPluginGOTModelDir;
				}else {
					throw new ERPException(ERPExceptionType.ERROR, String.format("方案插件目录结构错误，层模型目录下存在多个%s文件：%s", ".got", solutionPluginDir.getAbsolutePath()));
				}
			}
		}catch(IOException e){
			// IOException from listing or unzipping is rethrown wrapped in ERPException, with the
			// cause kept.
			throw new ERPException("解析插件时出现错误", e);
		}
				
		try{
			// The descriptor sits in the plugin directory itself, not in modelDir.
			File solutionPluginConfigFile = new File(solutionPluginDir, "ApplicationPlugin.xml");
			//检查文件，然后读取属性内容
			Reader reader = new InputStreamReader(new FileInputStream(solutionPluginConfigFile), "UTF-8");
			// A UTF-8 reader decodes a leading byte-order mark as a char. When the first char is a
			// BOM the reader is kept past it; otherwise the file is reopened so the parser does
			// not lose the first real character.
			int bom = reader.read();
			if(bom != 0xFEFF && bom != 0xFFFE){
				reader.close();
				reader = new InputStreamReader(new FileInputStream(solutionPluginConfigFile), "UTF-8");
			}
			// Validation and external entities are off, and any entity or DTD the document names
			// resolves to empty content, so parsing never reads other files or URLs.
			SAXReader builder = new SAXReader(false);
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
			Document doc;
			try{
				doc = builder.read(reader);
			}finally{
				reader.close();
			}

			Element root = doc.getRootElement();
			String rootName = root.getName();
			// This ERPException is caught below and wrapped again with the plugin directory path.
			if(!"solution-plugin".equals(rootName)){
				throw new ERPException(ERPExceptionType.ERROR, String.format("方案插件的定义不合法：%s", solutionPluginConfigFile.getAbsolutePath()));
			}

			// dom4j elementText returns null for a missing child, so id, name and solutionName
			// stay null when absent, while label falls back to an empty string.
			String pluginId = root.elementText("id");
			String pluginName = root.elementText("name");
			String pluginLabel = root.elementText("label");
			if(pluginLabel == null){
				pluginLabel = "";
			}
			String pluginVersion = root.elementText("version");
			String solutionName = root.elementText("solutionName");
			String solutionVersion = root.elementText("solutionVersion");

			SolutionPluginDefinition solutionPlugin = new SolutionPluginDefinition();
			solutionPlugin.setId(pluginId);
			solutionPlugin.setName(pluginName);
			solutionPlugin.setLabel(pluginLabel);
			// Blank or missing versions default to 1.0; for example, an empty version element
			// gives "1.0".
			solutionPlugin.setVersion(StringUtils.isBlank(pluginVersion) ? "1.0" : pluginVersion);
			solutionPlugin.setSolutionName(solutionName);
			solutionPlugin.setSolutionVersion(StringUtils.isBlank(solutionVersion) ? "1.0" : solutionVersion);
			// Only the plugin class is trimmed; the other values keep their surrounding
			// whitespace.
			solutionPlugin.setSolutionPluginClass(root.elementTextTrim("solutionPluginClass"));
			
			//读取方案插件依赖的层定义
			Element layerDependencies = root.element("layerDependencies");
			if(layerDependencies != null){
				// Every child is read as a dependency whatever its tag name. A missing layer or
				// version stays null, while a missing namespace becomes an empty string.
				List<Element> elements = layerDependencies.elements();
				for(Element element : elements){
					String layer = element.elementText("layer");
					String namespace = element.elementText("namespace");
					String version = element.elementText("version");

					SolutionPluginLayerDependency layerDependency = new SolutionPluginLayerDependency();
					layerDependency.setLayerName(layer);
					layerDependency.setLayerVersion(version);
					layerDependency.setNamespace(namespace == null ? "" : namespace);
					
					solutionPlugin.addLayerDependency(layerDependency);
				}
			}

			// For archives this is the unpacked temp directory, not the .plugin file.
			solutionPlugin.setSolutionPluginDir(solutionPluginDir.getAbsolutePath());
			solutionPlugin.setModelDir(modelDir.getAbsolutePath());
			solutionPlugin.setBinaryDir(binaryDir.getAbsolutePath());
			
			return solutionPlugin;
			
		}catch(Exception e){
			// Every failure, including XML parse errors and a wrong root name, comes out as one
			// ERROR-type ERPException that names the plugin directory.
			throw new ERPException(ERPExceptionType.ERROR, String.format("解析方案插件时出现错误：%s", solutionPluginDir.getAbsolutePath()), e);
		}
	}
	
	/**
	 * Returns false when the root does not exist or when no layer directory holds a valid entry.
	 * The checks go through the resolver registered in ObjectContainer rather than this instance,
	 * so a different registered implementation decides validity.
	 */
	@Override
	public boolean haveSolutionPlugins(File solutionPluginsRootDir) {
		boolean result = false;
		
		if(solutionPluginsRootDir.exists()){
			//插件的目录格式需要为如下格式：应用层/插件目录
			//方案插件的目录里的内容符合指定的结构，则为方案插件目录
			FileFilter solutionPluginFileFilter = new FileFilter() {
				@Override
				public boolean accept(File file) {
					if(file.isFile()){
						boolean isSolutionPluginFile = ObjectContainer.getInstance(SolutionPluginResolver.class).isSolutionPluginFile(file);
						if(!isSolutionPluginFile){
							logger.warn(String.format("插件根目录%s下存在无效的插件文件%s", solutionPluginsRootDir.getAbsolutePath(), file.getName()));
						}
						return isSolutionPluginFile;
					}else if(file.isDirectory()){
						boolean isSolutionPluginDir = ObjectContainer.getInstance(SolutionPluginResolver.class).isSolutionPluginDir(file);
						if(!isSolutionPluginDir){
							logger.warn(String.format("插件根目录%s下存在无效的插件目录%s", solutionPluginsRootDir.getAbsolutePath(), file.getName()));
						}
						return isSolutionPluginDir;
					}
					return false;
				}
			};
			
			File[] solutionPluginRoots = solutionPluginsRootDir.listFiles(new FileFilter() {
				@Override
				public boolean accept(File file) {
					return file.isDirectory();
				}
			});
			// The labeled break stops at the first layer that has a valid entry. Each listFiles
			// call still filters its whole layer, so every invalid entry in the layers scanned so
			// far is logged.
			search: if(solutionPluginRoots != null && solutionPluginRoots.length > 0){
				for(File solutionPluginRoot : solutionPluginRoots){
					File[] solutionPluginFiles = solutionPluginRoot.listFiles(solutionPluginFileFilter);
					if(solutionPluginFiles != null && solutionPluginFiles.length > 0){
						result = true;
						break search;
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * A plugin directory needs binary/classes, binary/lib, model/got, model/resource and an
	 * ApplicationPlugin.xml file next to model. Any missing piece returns false.
	 */
	@Override
	public boolean isSolutionPluginDir(File file) {
		if(!file.exists()){
			return false;
		}
		if(file.isDirectory()){
			File binaryDir = new File(file, "binary");
			if(binaryDir.isDirectory() && binaryDir.exists()){
				File binaryClassesDir = new File(binaryDir, "classes");
				if(binaryClassesDir.isDirectory() && binaryClassesDir.exists()){
					File binaryLibDir = new File(binaryDir, "lib");
					if(binaryLibDir.isDirectory() && binaryLibDir.exists()){
						File modelDir = new File(file, "model");
						if(modelDir.isDirectory() && modelDir.exists()){
							File modelGotDir = new File(modelDir, "got");
							if(modelGotDir.isDirectory() && modelGotDir.exists()){
								File modelResourcesDir = new File(modelDir, "resource");
								if(modelResourcesDir.isDirectory() && modelResourcesDir.exists()){
									// modelDir.getParentFile() is the candidate directory itself,
									// so the descriptor must sit beside model and binary.
									File solutionPluginConfigFile = new File(modelDir.getParentFile(), "ApplicationPlugin.xml");
									if(!solutionPluginConfigFile.isFile() || !solutionPluginConfigFile.exists()){
										return false;
									}
								}else{
									return false;
								}
							}else{
								return false;
							}
						}else{
							return false;
						}
					}else{
						return false;
					}
				}else{
					return false;
				}
			}else{
				return false;
			}
		}else{
			return false;
		}
		
		return true;
	}

	/**
	 * The suffix test is case-sensitive: sales.plugin passes, sales.PLUGIN does not, and a
	 * directory named x.plugin fails the isFile check.
	 */
	@Override
	public boolean isSolutionPluginFile(File file) {
		if(!file.exists()){
			return false;
		}
		//方案插件为后缀名为.plugin的文件包
		if(file.isFile() && file.getName().endsWith(".plugin")){
			return true;
		}else {
			return false;
		}
	}
	
}
