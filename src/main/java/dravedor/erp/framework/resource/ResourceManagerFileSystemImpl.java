package dravedor.erp.framework.resource;

import java.io.InputStream;
import java.util.Collection;

/**
 * 文件系统资源文件管理器
 *
 */
public class ResourceManagerFileSystemImpl implements ResourceManager {

	@Override
	public Collection<ResourceItem> listItems(String path, boolean includeFolder) {
		throw new UnsupportedOperationException("see issue: J9");
	}

	@Override
	public InputStream getItemStream(String path) {
		throw new UnsupportedOperationException("see issue: J9");
	}

	@Override
	public void removeItem(String path) {
		throw new UnsupportedOperationException("see issue: J9");
	}

	@Override
	public void putItem(String path, byte[] bytes) {
		throw new UnsupportedOperationException("see issue: J9");
	}

	@Override
	public void copyItem(String sourcePath, String targetPath) {
		throw new UnsupportedOperationException("see issue: J9");
	}

	@Override
	public void moveItem(String sourcePath, String targetPath) {
		throw new UnsupportedOperationException("see issue: J9");
	}

	@Override
	public boolean exists(String path) {
		throw new UnsupportedOperationException("see issue: J9");
	}
}
