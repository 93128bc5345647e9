/*
 * Deletes files or whole directory trees by path.
 */
package dravedor.erp.framework.tools.io;

import java.io.File;

import org.apache.commons.io.FileUtils;

/**
 * 
 * 文件操作工具类
 * 
 * 
 */
public final class FileIO {

	private FileIO() {
	}

	/**
	 * 删除文件或目录（含子目录）
	 * 
	 * @param path 文件路径
	 * @return 删除后该路径不再存在时为true
	 */
	public static boolean delete(String path) {
		File file = new File(path);
		// deleteQuietly swallows failures, so success is judged by whether the path still exists.
		// A missing path yields true.
		FileUtils.deleteQuietly(file);
		return !file.exists();
	}

}
