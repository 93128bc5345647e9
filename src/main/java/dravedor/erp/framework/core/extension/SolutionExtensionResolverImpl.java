/*
 * Turns solution extension packages (*.app.ext zip files) and source directories found under a
 * root folder into SolutionExtensionDefinition objects. A package is unzipped into a new temporary
 * folder and then read the same way as a source directory: the folder must contain model, binary
 * and ApplicationExtension.xml, and that XML's root element must be solution-extension. Batch
 * resolution logs and skips entries that fail, keeps one definition per solution name with the
 * Package mode preferred, and sorts the result by name.
 */
package dravedor.erp.framework.core.extension;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.tools.ZipUtil;
import dravedor.erp.framework.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import org.dom4j.Element;

/**
 * 方案扩展解析：方案扩展源码目录&lt;方案名称&gt;下有ApplicationExtension.xml、model和binary目录，
 * 方案扩展包&lt;方案名称&gt;.app.ext为其zip压缩包，ApplicationExtension.xml的根节点为solution-extension，
 * solutionExtensionClass为方案扩展实现类
 */
public class SolutionExtensionResolverImpl implements SolutionExtensionResolver {
    private static Logger log = Logger.getLogger(SolutionExtensionResolverImpl.class);

    @Override
    public List<SolutionExtensionDefinition> resolveSolutionExtensions(String solutionExtensionsPath) {
        log.info(String.format("开始解析方案扩展，方案扩展的根目录为：%s", solutionExtensionsPath));
        List<SolutionExtensionDefinition> extensions = new ArrayList<SolutionExtensionDefinition>();
        // The filter admits only paths that pass one of the two checks, so other files and folders
        // are ignored; listFiles returns null when the path is not a readable directory, which the
        // loop turns into an empty array.
        File[] files = new File(solutionExtensionsPath).listFiles(file -> isExtensionFile(file) || isExtensionDir(file));
        for (File file : files == null ? new File[0] : files) {
            SolutionExtensionDefinition extension;
            try {
                extension = resolveSolutionExtension(file);
            } catch (Exception e) {
                log.warn(String.format("方案扩展解析错误：%s", file.getName()), e);
                continue;
            }
            // Of two entries with the same name, the Package one survives: if sales.app.ext and a
            // sales source folder both exist, a later Source entry is skipped at the continue,
            // while an earlier Source entry is removed and replaced.
            SolutionExtensionDefinition existedExtension = extensions.stream()
                    .filter(s -> s.getSolutionName().equals(extension.getSolutionName())).findFirst().orElse(null);
            if (existedExtension != null) {
                log.warn(String.format("系统中存在两个%s方案扩展，将以Package部署模式的方案扩展优先！", extension.getSolutionName()));
                if (existedExtension.getDeploymentMode() == SolutionExtensionDeploymentMode.Package) {
                    continue;
                }
                extensions.remove(existedExtension);
            }
            log.info(String.format("解析到%s方案扩展（%s部署）", extension.getSolutionName(), extension.getDeploymentMode()));
            extensions.add(extension);
        }
        // Sorted by name because listFiles gives no order.
        extensions.sort(Comparator.comparing(SolutionExtensionDefinition::getSolutionName));
        return extensions;
    }

    @Override
    public SolutionExtensionDefinition resolveSolutionExtension(File solutionExtensionPath) {
        if (isExtensionFile(solutionExtensionPath)) {
            //解压方案扩展包后按解压目录解析
            String solutionName = solutionExtensionPath.getName().substring(0, solutionExtensionPath.getName().length() - ".app.ext".length());
            // The random UUID keeps repeated unpacks of the same package apart, e.g.
            // unpackextensions/sales@<uuid> under the temp directory.
            File extensionTempDir = new File(FileUtils.getTempDirectory(), String.format("unpackextensions/%s@%s", solutionName, UUID.randomUUID()));
            extensionTempDir.mkdirs();
            try {
                ZipUtil.unZipFiles(solutionExtensionPath.getAbsolutePath(), extensionTempDir.getAbsolutePath());
                // Deletion is only scheduled for JVM exit, because the returned definition points
                // into this folder; if unzipping fails, the partial folder is deleted at once and
                // the error is rethrown as an ERPException.
                FileUtils.forceDeleteOnExit(extensionTempDir);
            } catch (IOException e) {
                FileUtils.deleteQuietly(extensionTempDir);
                throw new ERPException(ERPExceptionType.ERROR, String.format("解压方案扩展包错误：%s", solutionExtensionPath.getAbsolutePath()), e);
            }
            return resolveSolutionExtensionFromDir(solutionName, extensionTempDir, SolutionExtensionDeploymentMode.Package);
        } else if (isExtensionDir(solutionExtensionPath)) {
            return resolveSolutionExtensionFromDir(solutionExtensionPath.getName(), solutionExtensionPath, SolutionExtensionDeploymentMode.Source);
        }
        // Reached for anything that is neither an .app.ext file nor a complete source folder,
        // including paths that do not exist.
        throw new ERPException(ERPExceptionType.ERROR, String.format("%s并不是符合方案扩展规范的扩展包或扩展目录！", solutionExtensionPath.getName()));
    }

    private SolutionExtensionDefinition resolveSolutionExtensionFromDir(String solutionName, File extensionDir, SolutionExtensionDeploymentMode deploymentMode) {
        File modelDir = new File(extensionDir, "model");
        File binaryDir = new File(extensionDir, "binary");
        File configFile = new File(extensionDir, "ApplicationExtension.xml");
        // Checked again here because an unpacked package has not passed isExtensionDir and may
        // lack the required entries.
        if (!modelDir.isDirectory() || !binaryDir.isDirectory() || !configFile.isFile()) {
            throw new ERPException(ERPExceptionType.ERROR, String.format("方案扩展目录结构错误，须有ApplicationExtension.xml、model和binary：%s", extensionDir.getAbsolutePath()));
        }
        Element root = FileUtils.readFileToDocument(configFile).getRootElement();
        if (!"solution-extension".equals(root.getName())) {
            throw new ERPException(ERPExceptionType.ERROR, String.format("方案扩展的定义不合法：%s", configFile.getAbsolutePath()));
        }
        SolutionExtensionDefinition extension = new SolutionExtensionDefinition();
        // The solution name comes from the file or folder name, not from the XML; only
        // solutionExtensionClass is read from the XML, trimmed.
        extension.setSolutionName(solutionName);
        extension.setSolutionExtensionClass(root.elementTextTrim("solutionExtensionClass"));
        extension.setDeploymentMode(deploymentMode);
        extension.setSolutionExtensionDir(extensionDir.getAbsolutePath());
        extension.setModelDir(modelDir.getAbsolutePath());
        extension.setBinaryDir(binaryDir.getAbsolutePath());
        return extension;
    }

    @Override
    public boolean isExtensionFile(File file) {
        //方案扩展包为后缀名为.app.ext的文件
        return file.exists() && file.isFile() && file.getName().endsWith(".app.ext");
    }

    @Override
    public boolean isExtensionDir(File file) {
        //方案扩展源码目录下有ApplicationExtension.xml、model和binary目录
        return file.exists() && file.isDirectory() && new File(file, "model").isDirectory()
                && new File(file, "binary").isDirectory() && new File(file, "ApplicationExtension.xml").isFile();
    }
}
