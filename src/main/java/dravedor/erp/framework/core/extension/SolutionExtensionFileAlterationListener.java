package dravedor.erp.framework.core.extension;

import java.io.File;

import org.apache.commons.io.monitor.FileAlterationListenerAdaptor;

/**
 * 监听方案扩展包（.app.ext）的新增、修改和删除，重新加载对应的方案扩展
 */
class SolutionExtensionFileAlterationListener extends FileAlterationListenerAdaptor {

    @Override
    public void onFileCreate(File file) {
        throw new UnsupportedOperationException("see issue: J5");
    }

    @Override
    public void onFileChange(File file) {
        throw new UnsupportedOperationException("see issue: J5");
    }

    @Override
    public void onFileDelete(File file) {
        throw new UnsupportedOperationException("see issue: J5");
    }
}
