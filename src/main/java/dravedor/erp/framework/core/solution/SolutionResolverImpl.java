/*
 * Scans a solutions root for solution packages and source directories and turns each into a
 * SolutionDefinition. resolveSolutions filters the entries with isSolutionFile and isSolutionDir
 * and passes each to resolveSolution. For a package, resolveSolution unpacks it into a new
 * temporary directory, then reads that directory through resolveSolutionFromDir, just as it reads
 * a source directory. When a name appears twice, the package form is kept, and the result is
 * sorted by name.
 */
package dravedor.erp.framework.core.solution;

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
 * 方案解析：方案源码目录&lt;名称&gt;下有Application.xml、model和binary目录，方案包&lt;名称&gt;.app为其zip压缩包，
 * Application.xml的根节点为solution，solutionClass为方案实现类
 */
public class SolutionResolverImpl implements SolutionResolver {
    private static Logger log = Logger.getLogger(SolutionResolverImpl.class);

    @Override
    public List<SolutionDefinition> resolveSolutions(String solutionsPath) {
        log.info(String.format("开始解析方案，方案的根目录为：%s", solutionsPath));
        List<SolutionDefinition> solutions = new ArrayList<SolutionDefinition>();
        // listFiles returns null for a missing or unreadable root, and the loop treats that as no
        // solutions.
        File[] files = new File(solutionsPath).listFiles(file -> isSolutionFile(file) || isSolutionDir(file));
        for (File file : files == null ? new File[0] : files) {
            SolutionDefinition solution;
            // A solution that fails to resolve is logged and skipped, so one bad entry does not
            // stop the others.
            try {
                solution = resolveSolution(file);
            } catch (Exception e) {
                log.warn(String.format("方案解析错误：%s", file.getName()), e);
                continue;
            }
            // The list holds at most one definition per name, so this linear search finds any
            // earlier one.
            SolutionDefinition existedSolution = solutions.stream()
                    .filter(s -> s.getSolutionName().equals(solution.getSolutionName())).findFirst().orElse(null);
            if (existedSolution != null) {
                log.warn(String.format("系统中存在两个%s方案，将以Package部署模式的方案优先！", solution.getSolutionName()));
                // The package wins: if the earlier entry is a package, the new one is dropped;
                // otherwise the earlier one is replaced. For example, a folder sales and sales.app
                // in either order keep sales.app.
                if (existedSolution.getDeploymentMode() == SolutionDeploymentMode.Package) {
                    continue;
                }
                solutions.remove(existedSolution);
            }
            log.info(String.format("解析到%s方案（%s部署）", solution.getSolutionName(), solution.getDeploymentMode()));
            solutions.add(solution);
        }
        // Sorting by name makes the result independent of listFiles order, which is unspecified.
        solutions.sort(Comparator.comparing(SolutionDefinition::getSolutionName));
        return solutions;
    }

    private SolutionDefinition resolveSolution(File solutionPath) {
        if (isSolutionFile(solutionPath)) {
            //解压方案包后按解压目录解析
            String solutionName = solutionPath.getName().substring(0, solutionPath.getName().length() - ".app".length());
            // A random UUID per unpack keeps repeated unpacks of one package apart, e.g.
            // unpackapps/sales@<uuid> under the temp directory.
            File solutionTempDir = new File(FileUtils.getTempDirectory(), String.format("unpackapps/%s@%s", solutionName, UUID.randomUUID()));
            solutionTempDir.mkdirs();
            try {
                ZipUtil.unZipFiles(solutionPath.getAbsolutePath(), solutionTempDir.getAbsolutePath());
            } catch (IOException e) {
                throw new ERPException(ERPExceptionType.ERROR, String.format("解压方案包错误：%s", solutionPath.getAbsolutePath()), e);
            }
            // The definition then points into the unpacked copy, not at the .app file.
            return resolveSolutionFromDir(solutionName, solutionTempDir, SolutionDeploymentMode.Package);
        } else if (isSolutionDir(solutionPath)) {
            return resolveSolutionFromDir(solutionPath.getName(), solutionPath, SolutionDeploymentMode.Source);
        }
        // Reached only for a path that is neither form at the time of the call.
        throw new ERPException(ERPExceptionType.ERROR, String.format("%s并不是符合方案规范的方案包或方案目录！", solutionPath.getName()));
    }

    /**
     * The name comes from the caller, not from Application.xml.
     */
    private SolutionDefinition resolveSolutionFromDir(String solutionName, File solutionDir, SolutionDeploymentMode deploymentMode) {
        File modelDir = new File(solutionDir, "model");
        File binaryDir = new File(solutionDir, "binary");
        File configFile = new File(solutionDir, "Application.xml");
        // Unpacked packages were never checked by isSolutionDir, so the layout is verified here.
        if (!modelDir.isDirectory() || !binaryDir.isDirectory() || !configFile.isFile()) {
            throw new ERPException(ERPExceptionType.ERROR, String.format("方案目录结构错误，须有Application.xml、model和binary：%s", solutionDir.getAbsolutePath()));
        }
        Element root = FileUtils.readFileToDocument(configFile).getRootElement();
        if (!"solution".equals(root.getName())) {
            throw new ERPException(ERPExceptionType.ERROR, String.format("方案的定义不合法：%s", configFile.getAbsolutePath()));
        }
        SolutionDefinition solution = new SolutionDefinition();
        solution.setSolutionName(solutionName);
        // elementTextTrim returns null when the solutionClass element is absent.
        solution.setSolutionClass(root.elementTextTrim("solutionClass"));
        solution.setDeploymentMode(deploymentMode);
        solution.setSolutionDir(solutionDir.getAbsolutePath());
        solution.setModelDir(modelDir.getAbsolutePath());
        solution.setBinaryDir(binaryDir.getAbsolutePath());
        return solution;
    }

    /**
     * Checks only the name and the kind of file; the archive is not opened.
     */
    @Override
    public boolean isSolutionFile(File file) {
        //方案包为后缀名为.app的文件
        return file.exists() && file.isFile() && file.getName().endsWith(".app");
    }

    /**
     * Checks layout only; Application.xml is parsed later by resolveSolutionFromDir.
     */
    @Override
    public boolean isSolutionDir(File file) {
        //方案源码目录下有Application.xml、model和binary目录
        return file.exists() && file.isDirectory() && new File(file, "model").isDirectory()
                && new File(file, "binary").isDirectory() && new File(file, "Application.xml").isFile();
    }
}
