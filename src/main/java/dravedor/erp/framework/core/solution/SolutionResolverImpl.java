package dravedor.erp.framework.core.solution;

import java.io.File;

public class SolutionResolverImpl implements SolutionResolver {

    @Override
    public boolean isSolutionFile(File file) {
        //方案包为后缀名为.app的文件
        return file.exists() && file.isFile() && file.getName().endsWith(".app");
    }

    @Override
    public boolean isSolutionDir(File file) {
        //方案源码目录下有model和binary目录
        return file.exists() && file.isDirectory() && new File(file, "model").isDirectory()
                && new File(file, "binary").isDirectory();
    }
}
