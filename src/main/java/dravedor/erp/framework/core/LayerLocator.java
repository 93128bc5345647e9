/*
 * Contract for the directory that holds all layer directories.
 */
package dravedor.erp.framework.core;

import java.io.File;

/**
 * 层定位，层根目录下有各层及app、plg、ext目录
 */
public interface LayerLocator {

	File getLayersRoot();
}
