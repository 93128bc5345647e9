/*
 * Watches the solution extensions root for package files and passes their create, change and
 * delete events to a SolutionExtensionFileAlterationListener. start builds the observer and a
 * monitor that polls it once per second on the monitor's own thread. stop halts that monitor, so
 * start must run first for stop to do anything.
 */
package dravedor.erp.framework.core.extension;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.logging.Logger;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.monitor.FileAlterationMonitor;
import org.apache.commons.io.monitor.FileAlterationObserver;

public class SolutionExtensionFileAlterationMonitor {

    private static Logger logger = Logger.getLogger(SolutionExtensionFileAlterationMonitor.class);

    private FileAlterationMonitor monitor;

    public void start() {

        long interval = TimeUnit.SECONDS.toMillis(1L);
        File solutionExtensionPackagesRoot = ObjectContainer.getInstance(SolutionExtensionLocator.class).getSolutionExtensionsRoot();
        // Only regular files ending in .app.ext pass the filter, and because directories fail it,
        // the observer does not descend into subfolders. The null third argument leaves case
        // sensitivity at the library default.
        FileAlterationObserver observer = new FileAlterationObserver(
                solutionExtensionPackagesRoot,
                FileFilterUtils.and(new IOFileFilter[]{
                        FileFilterUtils.fileFileFilter(),
                        FileFilterUtils.suffixFileFilter(".app.ext")
                }),
                null);

        observer.addListener(new SolutionExtensionFileAlterationListener());

        this.monitor = new FileAlterationMonitor(interval, new FileAlterationObserver[]{observer});
        try {
            monitor.start();
        } catch (Exception e) {
            logger.error(e);
            throw new ERPException(e);
        }
    }

    public void stop() {
        if (monitor != null) {
            try {
                monitor.stop();
            } catch (Exception e) {
                logger.error(e);
                throw new ERPException(e);
            }
        }
    }
}
