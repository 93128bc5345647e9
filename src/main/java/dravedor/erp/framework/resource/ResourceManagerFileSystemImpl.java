/*
 * Stores resources as files under one root directory and maps slash-separated resource paths onto
 * it. Every operation resolves its path through toFile, which rejects paths that normalize outside
 * the root. I/O failures are wrapped in ERPException. Listings are sorted, and their item paths
 * are built from the requested path.
 */
package dravedor.erp.framework.resource;

import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * 文件系统资源文件管理器
 * 资源根目录为层聚合目录下的resource（{Temp}/aggregation/resource）
 *
 */
public class ResourceManagerFileSystemImpl implements ResourceManager {

	/**
	 * Example: a temp directory of /tmp gives the root /tmp/aggregation/resource.
	 */
	private final File rootDir = new File(FrameworkEnvironment.getTmpDir(), "aggregation/resource");

	@Override
	public Collection<ResourceItem> listItems(String path, boolean includeFolder) {
		File file = toFile(path);
		// A file lists as itself; a missing path or a failed listing yields an empty list, because
		// listFiles returns null.
		if (file.isFile()) {
			return Collections.singletonList(toItem(path, file));
		}
		File[] children = file.listFiles();
		if (children == null) {
			return Collections.emptyList();
		}
		Arrays.sort(children);
		List<ResourceItem> items = new ArrayList<>();
		// Example: the path docs with a child a.txt gives docs/a.txt, and docs/ gets no second
		// slash.
		String parent = path.endsWith("/") ? path : path + "/";
		for (File child : children) {
			// Folders appear only when includeFolder is true.
			if (child.isFile() || includeFolder) {
				items.add(toItem(parent + child.getName(), child));
			}
		}
		return items;
	}

	@Override
	public InputStream getItemStream(String path) {
		File file = toFile(path);
		if (!file.isFile()) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("资源文件%s不存在", path));
		}
		try {
			// The caller must close the returned stream.
			return new FileInputStream(file);
		} catch (IOException e) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("读取资源文件%s错误", path), e);
		}
	}

	@Override
	public void removeItem(String path) {
		File file = toFile(path);
		// A missing path is ignored; deleteQuietly removes a directory together with its contents.
		if (file.exists() && !FileUtils.deleteQuietly(file)) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("删除资源文件%s错误", path));
		}
	}

	@Override
	public void putItem(String path, byte[] bytes) {
		try {
			// Missing parent directories are created, and any existing content is replaced.
			FileUtils.writeByteArrayToFile(toFile(path), bytes);
		} catch (IOException e) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("写入资源文件%s错误", path), e);
		}
	}

	@Override
	public void copyItem(String sourcePath, String targetPath) {
		File source = existingFile(sourcePath);
		File target = toFile(targetPath);
		try {
			if (source.isDirectory()) {
				FileUtils.copyDirectory(source, target);
			} else {
				FileUtils.copyFile(source, target);
			}
		} catch (IOException e) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("复制资源%s到%s错误", sourcePath, targetPath), e);
		}
	}

	@Override
	public void moveItem(String sourcePath, String targetPath) {
		File source = existingFile(sourcePath);
		File target = toFile(targetPath);
		try {
			// moveFile and moveDirectory refuse an existing target, so the target is deleted
			// first. The equality check keeps a move onto itself from deleting the source.
			if (!target.equals(source)) {
				FileUtils.deleteQuietly(target);
			}
			if (source.isDirectory()) {
				FileUtils.moveDirectory(source, target);
			} else {
				FileUtils.moveFile(source, target);
			}
		} catch (IOException e) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("移动资源%s到%s错误", sourcePath, targetPath), e);
		}
	}

	@Override
	public boolean exists(String path) {
		return toFile(path).exists();
	}

	/** 资源路径对应的文件，不允许越出资源根目录 */
	private File toFile(String path) {
		File file = new File(rootDir, path);
		// Both paths are made absolute and normalized so that .. segments resolve before
		// comparing; e.g. ../x lands outside the root and is rejected.
		if (!file.toPath().toAbsolutePath().normalize().startsWith(rootDir.toPath().toAbsolutePath().normalize())) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("资源路径%s越出资源目录", path));
		}
		return file;
	}

	private File existingFile(String path) {
		File file = toFile(path);
		if (!file.exists()) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("资源文件%s不存在", path));
		}
		return file;
	}

	private static ResourceItem toItem(String path, File file) {
		// Folders report size 0 because File.length is unspecified for directories.
		return new ResourceItemImpl(path, file.isFile() ? file.length() : 0, file.lastModified());
	}
}
