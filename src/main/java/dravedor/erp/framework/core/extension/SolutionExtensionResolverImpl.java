package dravedor.erp.framework.core.extension;

import java.io.File;

public class SolutionExtensionResolverImpl implements SolutionExtensionResolver {

    @Override
    public boolean isExtensionFile(File file) {
        //方案扩展包为后缀名为.app.ext的文件
        return file.exists() && file.isFile() && file.getName().endsWith(".app.ext");
    }

    @Override
    public boolean isExtensionDir(File file) {
        //方案扩展源码目录下有model和binary目录
        return file.exists() && file.isDirectory() && new File(file, "model").isDirectory()
                && new File(file, "binary").isDirectory();
    }
}
