/*
 * Maps a solution extension name to its locations on disk. Runtime paths sit under the ext folder
 * of the layers root, while source paths sit under the Dravedor project directory. Every method
 * except getSolutionExtensionFile only builds a path and never checks that it exists.
 */
package dravedor.erp.framework.core.extension;

import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.LayerLocator;
import dravedor.erp.framework.core.ObjectContainer;

import java.io.File;

public class SolutionExtensionLocatorImpl implements SolutionExtensionLocator {

    @Override
    public File getSolutionExtensionsRoot() {
        return new File(ObjectContainer.getInstance(LayerLocator.class).getLayersRoot(), "ext");
    }

    @Override
    public File getSolutionExtensionRoot(String solutionName) {
        return new File(getSolutionExtensionsRoot(), solutionName);
    }

    @Override
    public File getSolutionExtensionFile(String solutionName) {
        // The packaged .app.ext file is preferred. The same-named directory is tried only when
        // that file is absent, is not a regular file, or is rejected by the resolver, and null
        // means neither form is usable.
        File solutionExtensionPackageFile = new File(getSolutionExtensionsRoot(),
                solutionName + ".app.ext");
        if (solutionExtensionPackageFile.exists() && solutionExtensionPackageFile.isFile() &&
                ObjectContainer.getInstance(SolutionExtensionResolver.class)
                        .isExtensionFile(solutionExtensionPackageFile)) {
            return solutionExtensionPackageFile;
        } else {
            File solutionExtensionSourceDir = new File(getSolutionExtensionsRoot(), solutionName);
            if (solutionExtensionSourceDir.exists() && solutionExtensionSourceDir.isDirectory() &&
                    ObjectContainer.getInstance(SolutionExtensionResolver.class)
                            .isExtensionDir(solutionExtensionSourceDir)) {
                return solutionExtensionSourceDir;
            } else {
                return null;
            }
        }
    }

    @Override
    public File getSolutionExtensionModelDir(String solutionName) {
        return new File(getSolutionExtensionsRoot(), solutionName + "/" + "model");
    }

    @Override
    public File getSolutionExtensionBinaryDir(String solutionName) {
        return new File(getSolutionExtensionsRoot(), solutionName + "/" + "binary");
    }

    @Override
    public File getSolutionExtensionGOTDir(String solutionName) {
        // File treats the leading-slash child as relative to the parent, so this gives
        // <root>/<name>/model/got rather than an absolute /got; the same holds for the other
        // leading-slash children below.
        return new File(getSolutionExtensionModelDir(solutionName), "/got");
    }

    @Override
    public File getSolutionExtensionResourceDir(String solutionName) {
        return new File(getSolutionExtensionModelDir(solutionName), "/resource");
    }

    @Override
    public File getSolutionExtensionSourceRootDir(String solutionName) {
        // For solution crm this resolves to <Dravedor dir>/Project/Server/LayerProject/ext_crm.
        return new File(ObjectContainer.getInstance(DravedorEnvironment.class).getDravedorDir(),
                String.format("/Project/Server/LayerProject/%s_%s", "ext", solutionName));
    }

    @Override
    public File getSolutionExtensionSourceDir(String solutionName) {
        // Dots in the name become path separators, so a.b gives <source root>/a/b/layers/ext while
        // the root folder itself keeps the name ext_a.b.
        return new File(getSolutionExtensionSourceRootDir(solutionName),
        		String.format("%s/layers/%s", solutionName.replace(".", File.separator), "ext"));
    }

    @Override
    public File getSolutionExtensionClientSourceRootDir(String solutionName) {
        // Client sources live under a src folder, unlike the server source root, giving <Dravedor
        // dir>/Project/Client/LayerProject/src/ext_<name>.
        return new File(ObjectContainer.getInstance(DravedorEnvironment.class).getDravedorDir(),
                String.format("/Project/Client/LayerProject/src/%s_%s", "ext", solutionName));
    }

    @Override
    public File getSolutionExtensionClientSourceDir(String solutionName) {
        return new File(getSolutionExtensionClientSourceRootDir(solutionName),
        		String.format("/%s/layers/%s", solutionName.replace(".", File.separator), "ext"));
    }

    @Override
    public File getSolutionExtensionClassesDir(String solutionName) {
        // The classes and lib dirs both hang off the binary dir, <root>/<name>/binary.
        return new File(getSolutionExtensionBinaryDir(solutionName),
                "/classes");
    }

    @Override
    public File getSolutionExtensionLibDir(String solutionName) {
        return new File(getSolutionExtensionBinaryDir(solutionName),
                "/lib");
    }
}
