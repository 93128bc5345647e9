/*
 * Maps a solution name to its locations on disk. Runtime paths hang off <layers root>/app, with
 * each solution's model and binary trees under app/<name>. Source paths hang off the environment's
 * Dravedor directory under Project/Server and Project/Client. getSolutionFile decides whether a
 * solution exists as a packaged .app file or as a directory, and asks SolutionResolver to confirm
 * either form.
 */
package dravedor.erp.framework.core.solution;

import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.LayerLocator;
import dravedor.erp.framework.core.ObjectContainer;

import java.io.File;

public class SolutionLocatorImpl implements SolutionLocator {

    public File getSolutionsRoot() {
        return new File(ObjectContainer.getInstance(LayerLocator.class).getLayersRoot(), "app");
    }

    public File getSolutionRootDir(String solutionName) {
        return new File(this.getSolutionsRoot(), solutionName);
    }


    @Override
    public File getSolutionFile(String solutionName) {
        // The packaged form is checked first, so if both sales.app and sales/ qualify the .app
        // file is returned; null means neither form passed the resolver's check.
        File solutionPackageFile = new File(this.getSolutionsRoot(),solutionName+".app");
        if(solutionPackageFile.exists() && solutionPackageFile.isFile() && ObjectContainer.getInstance(SolutionResolver.class).isSolutionFile(solutionPackageFile)){
            return solutionPackageFile;//方案是app包
        }
        File solutionSourceDir = new File(this.getSolutionsRoot(),solutionName);
        if(solutionSourceDir.exists() && solutionSourceDir.isDirectory() && ObjectContainer.getInstance(SolutionResolver.class).isSolutionDir(solutionSourceDir)){
            return solutionSourceDir;//方案是app源码目录
        }
        return null;
    }

    public File getSolutionModelDir(String solutionName) {
        return new File(this.getSolutionsRoot(), solutionName + "/" + "model");
    }

    public File getSolutionBinaryDir(String solutionName) {
        return new File(this.getSolutionsRoot(), solutionName + "/" + "binary");
    }

    public File getSolutionGOTDir(String solutionName) {
        // The leading slash in "/got" does not make the child absolute here; File(parent, child)
        // still resolves it under the model directory, giving app/<name>/model/got.
        return new File(this.getSolutionModelDir(solutionName), "/got");
    }

    public File getSolutionResourceDir(String solutionName) {
        return new File(this.getSolutionModelDir(solutionName), "/resource");
    }

    public File getSolutionSourceRootDir(String solutionName) {
        return new File(ObjectContainer.getInstance(DravedorEnvironment.class).getDravedorDir(), String.format("/Project/Server/LayerProject/app_%s", solutionName));
    }

    public File getSolutionSourceDir(String solutionName) {
        // Dots in the name become directory levels, e.g. "a.b" gives .../app_a.b/a/b/layers/app,
        // while the root folder keeps the dotted name.
        return new File(this.getSolutionSourceRootDir(solutionName), String.format("%s/layers/%s", solutionName.replace(".", File.separator), "app"));
    }

    public File getSolutionClientSourceRootDir(String solutionName) {
        return new File(ObjectContainer.getInstance(DravedorEnvironment.class).getDravedorDir(), String.format("/Project/Client/LayerProject/src/app_%s", solutionName));
    }

    public File getSolutionClientSourceDir(String solutionName) {
        return new File(this.getSolutionClientSourceRootDir(solutionName), String.format("/%s/layers/%s", solutionName.replace(".", File.separator), "app"));
    }

    public File getSolutionClassesDir(String solutionName) {
        return new File(this.getSolutionBinaryDir(solutionName), "classes");
    }

    public File getSolutionLibDir(String solutionName) {
        return new File(this.getSolutionBinaryDir(solutionName), "/lib");
    }
}
