/*
 * Declares storage-independent operations for listing, reading, writing, copying, moving and
 * deleting resource files addressed by paths starting with "/". Default methods bridge byte and
 * stream forms, so an implementation supplies only the stream read and the byte-array write.
 * registerObjects picks a file-system or MinIO implementation from configuration and registers it
 * in ObjectContainer under ResourceManager.class.
 */
package dravedor.erp.framework.resource;

import dravedor.erp.framework.configuration.ConfigurationSection;
import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.ServerStat;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * ResourceManager
 * 资源文件管理器
 * 用于平台各层资源文件的上传下载
 *
 */
public interface ResourceManager {

	/**
	 * 枚举资源目录下的文件和文件夹
	 *
	 * @param path          以/开头
	 * @param includeFolder 是否包含文件夹
	 * @return
	 */
	Collection<ResourceItem> listItems(String path, boolean includeFolder);

	/**
	 * 获取资源文件的输入流
	 *
	 * @param path 以/开头的资源路径
	 * @return
	 */
	InputStream getItemStream(String path);

	/**
	 * 获取资源文件字节码
	 *
	 * @param path 以/开头的资源路径
	 * @return
	 */
	default byte[] getItemBytes(String path) {
		// Reads the whole stream into memory and closes it; an IOException is rethrown unchecked
		// with the path in the message.
		try (InputStream inputStream = getItemStream(path)) {
			return IOUtils.toByteArray(inputStream);
		} catch (IOException e) {
			throw new RuntimeException(String.format("获取资源文件字节码错误：%s", path), e);
		}
	}

	/**
	 * 删除文件
	 *
	 * @param path 以/开头的资源路径
	 */
	void removeItem(String path);

	/**
	 * 上传资源文件
	 *
	 * @param path  要上传到的目标路径,以/开头
	 * @param input 要上传的资源文件
	 */
	default void putItem(String path, InputStream input) {
		if (input == null) {
			throw new IllegalArgumentException("资源文件输入流不允许为空");
		}
		try {
			// The input is read fully into memory and passed to the byte-array overload; it is not
			// closed here, so the caller keeps ownership of it.
			putItem(path, IOUtils.toByteArray(input));
		} catch (IOException e) {
			throw new RuntimeException(String.format("写入资源文件错误%s", path), e);
		}
	}

	/**
	 * 上传资源文件
	 *
	 * @param path  要上传到的目标路径,以/开头
	 * @param bytes 要上传的资源文件字节码
	 */
	void putItem(String path, byte[] bytes);

	/**
	 * 复制文件和文件夹
	 *
	 * @param sourcePath 源地址,以/开头
	 * @param targetPath 目标地址,以/开头
	 */
	void copyItem(String sourcePath, String targetPath);

	/**
	 * 移动文件和文件夹
	 *
	 * @param sourcePath 源地址,以/开头
	 * @param targetPath 目标地址,以/开头
	 */
	void moveItem(String sourcePath, String targetPath);

	/**
	 * 判断文件是否存在
	 *
	 * @param path 以/开头的资源路径
	 * @return
	 */
	boolean exists(String path);


	static void registerObjects() {
		// Registration happens only before server start; later calls leave the registered instance
		// unchanged.
		if (ServerStat.getStat().isStarted()) {
			return;
		}
		DravedorEnvironment environment = ObjectContainer.getInstance(DravedorEnvironment.class);
		if (environment == null) {
			throw new ERPException("DravedorEnvironment未注册");
		}

		ResourceManager resourceManager = null;
		ConfigurationSection resourceConfigurationSection = environment.getConfiguration().getSection("resource-configuration");
		// A missing section or a blank dravedor.framework.resource.store value falls back to the
		// file-system store. Otherwise the value must be exactly "FileSystem" or "MinIO",
		// case-sensitive, and anything else, e.g. "minio", throws.
		if (resourceConfigurationSection == null || StringUtils.isBlank(resourceConfigurationSection.getProperty("dravedor.framework.resource.store"))) {
			resourceManager = new ResourceManagerFileSystemImpl();
		} else {
			String resourceStore = resourceConfigurationSection.getProperty("dravedor.framework.resource.store");
			if ("FileSystem".equals(resourceStore)) {
				resourceManager = new ResourceManagerFileSystemImpl();
			} else if ("MinIO".equals(resourceStore)) {
				resourceManager = new ResourceManagerMinIOImpl();
			} else {
				throw new ERPException(ERPExceptionType.ERROR, String.format("无效的资源管理存储方式：%s", resourceStore));
			}
		}
		// Registered under the interface type, so lookups by ResourceManager.class return the
		// chosen implementation.
		ObjectContainer.registerInstance(ResourceManager.class, resourceManager);
	}

}
