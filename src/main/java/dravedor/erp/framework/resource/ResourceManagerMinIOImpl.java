/*
 * Stores resource files as objects in one MinIO bucket: a path becomes an object key by dropping
 * its leading slash, and a folder is a key prefix ending in a slash. The constructor reads the
 * endpoint, keys and bucket name from the resource-configuration section, builds the client and
 * creates the bucket if it is absent. Each operation first uses stat to tell a single object from
 * a folder, then list to walk prefixes; copy and remove act object by object, and move is copy
 * followed by remove. MinIO failures are wrapped in ERPException.
 */
package dravedor.erp.framework.resource;

import dravedor.erp.framework.configuration.ConfigurationSection;
import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import io.minio.BucketExistsArgs;
import io.minio.CopyObjectArgs;
import io.minio.CopySource;
import io.minio.GetObjectArgs;
import io.minio.ListObjectsArgs;
import io.minio.MakeBucketArgs;
import io.minio.MinioClient;
import io.minio.PutObjectArgs;
import io.minio.RemoveObjectArgs;
import io.minio.Result;
import io.minio.StatObjectArgs;
import io.minio.StatObjectResponse;
import io.minio.errors.ErrorResponseException;
import io.minio.messages.Item;

/**
 * MinIO资源文件管理器
 * 资源路径（去掉开头的/）即桶中对象的名称，文件夹即以/结尾的名称前缀；
 * 服务地址、密钥和桶名取自Config.xml的resource-configuration
 *
 */
public class ResourceManagerMinIOImpl implements ResourceManager {

	private final MinioClient client;

	private final String bucket;

	public ResourceManagerMinIOImpl() {
		ConfigurationSection section = ObjectContainer.getInstance(DravedorEnvironment.class).getConfiguration()
				.getSection("resource-configuration");
		String endpoint = getRequiredProperty(section, "dravedor.framework.resource.minio.endpoint");
		String accessKey = getRequiredProperty(section, "dravedor.framework.resource.minio.accesskey");
		String secretKey = getRequiredProperty(section, "dravedor.framework.resource.minio.secretkey");
		bucket = getRequiredProperty(section, "dravedor.framework.resource.minio.bucket");
		client = MinioClient.builder().endpoint(endpoint).credentials(accessKey, secretKey).build();
		// The bucket check runs once per instance, and a failure aborts construction.
		call(String.format("创建MinIO资源桶%s错误", bucket), () -> {
			if (!client.bucketExists(BucketExistsArgs.builder().bucket(bucket).build())) {
				client.makeBucket(MakeBucketArgs.builder().bucket(bucket).build());
			}
			return null;
		});
	}

	@Override
	public Collection<ResourceItem> listItems(String path, boolean includeFolder) {
		// A path naming an object returns just that object, so listing a file path gives a
		// one-item list.
		StatObjectResponse stat = stat(path);
		if (stat != null) {
			return Collections.singletonList(new ResourceItemImpl(path, stat.size(), stat.lastModified().toInstant().toEpochMilli()));
		}
		// Folder entries are rebuilt from the requested path, e.g. listing /img with child prefix
		// img/icons/ gives /img/icons with size and time 0; files keep their full key plus a
		// leading slash, e.g. img/a.png becomes /img/a.png.
		String parent = path.endsWith("/") ? path : path + "/";
		List<ResourceItem> items = new ArrayList<>();
		for (Item item : list(path, false)) {
			String name = StringUtils.removeEnd(item.objectName(), "/");
			if (item.isDir() && includeFolder) {
				items.add(new ResourceItemImpl(parent + name.substring(name.lastIndexOf("/") + 1), 0, 0));
			} else if (!item.isDir()) {
				items.add(new ResourceItemImpl("/" + name, item.size(), item.lastModified().toInstant().toEpochMilli()));
			}
		}
		return items;
	}

	@Override
	public InputStream getItemStream(String path) {
		// Checked first so that a missing object, or a folder path, raises a not-found
		// ERPException instead of a MinIO error.
		if (stat(path) == null) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("资源文件%s不存在", path));
		}
		return call(String.format("读取资源文件%s错误", path),
				() -> client.getObject(GetObjectArgs.builder().bucket(bucket).object(toKey(path)).build()));
	}

	@Override
	public void removeItem(String path) {
		// Collects the object itself if present plus every key under the folder prefix at any
		// depth, so removing /img deletes object img and all of img/...; finding nothing deletes
		// nothing and raises no error.
		List<String> keys = new ArrayList<>();
		if (stat(path) != null) {
			keys.add(toKey(path));
		}
		list(path, true).forEach(item -> keys.add(item.objectName()));
		for (String key : keys) {
			// One request per key; if one fails, keys removed before it stay removed.
			call(String.format("删除资源文件%s错误", path), () -> {
				client.removeObject(RemoveObjectArgs.builder().bucket(bucket).object(key).build());
				return null;
			});
		}
	}

	@Override
	public void putItem(String path, byte[] bytes) {
		// The length is known, so part size -1 leaves the choice of part size to the client; an
		// existing key is overwritten.
		call(String.format("写入资源文件%s错误", path), () -> client.putObject(PutObjectArgs.builder().bucket(bucket)
				.object(toKey(path)).stream(new ByteArrayInputStream(bytes), bytes.length, -1).build()));
	}

	@Override
	public void copyItem(String sourcePath, String targetPath) {
		if (stat(sourcePath) != null) {
			copyObject(toKey(sourcePath), toKey(targetPath));
			return;
		}
		List<Item> items = list(sourcePath, true);
		if (items.isEmpty()) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("资源文件%s不存在", sourcePath));
		}
		// Keys are moved by swapping prefixes: copying /a to /b maps a/x/y.txt to b/x/y.txt.
		String sourcePrefix = toFolderKey(sourcePath);
		String targetPrefix = toFolderKey(targetPath);
		for (Item item : items) {
			copyObject(item.objectName(), targetPrefix + item.objectName().substring(sourcePrefix.length()));
		}
	}

	@Override
	public void moveItem(String sourcePath, String targetPath) {
		// Compares keys, so /a and a count as the same; without this, the remove after the copy
		// would delete the only copy.
		if (toKey(sourcePath).equals(toKey(targetPath))) {
			return;
		}
		copyItem(sourcePath, targetPath);
		removeItem(sourcePath);
	}

	@Override
	public boolean exists(String path) {
		// A non-recursive list is enough: any direct child object or subfolder prefix shows that
		// the folder exists.
		return stat(path) != null || !list(path, false).isEmpty();
	}

	private void copyObject(String sourceKey, String targetKey) {
		call(String.format("复制资源%s到%s错误", sourceKey, targetKey), () -> client.copyObject(CopyObjectArgs.builder()
				.bucket(bucket).object(targetKey).source(CopySource.builder().bucket(bucket).object(sourceKey).build()).build()));
	}

	/** 对象的信息，对象不存在（如为文件夹）时返回null */
	private StatObjectResponse stat(String path) {
		String key = toKey(path);
		// The root (empty key) and slash-ended paths are folders, so no stat request is sent.
		if (key.isEmpty() || key.endsWith("/")) {
			return null;
		}
		try {
			return client.statObject(StatObjectArgs.builder().bucket(bucket).object(key).build());
		} catch (ErrorResponseException e) {
			// Only HTTP 404 means the object is missing; other error responses, such as access
			// failures, are thrown.
			if (e.response().code() == HttpURLConnection.HTTP_NOT_FOUND) {
				return null;
			}
			throw new ERPException(ERPExceptionType.ERROR, String.format("获取资源文件%s错误", path), e);
		} catch (Exception e) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("获取资源文件%s错误", path), e);
		}
	}

	/** 文件夹下的对象（recursive为false时含一级子文件夹） */
	private List<Item> list(String path, boolean recursive) {
		String prefix = toFolderKey(path);
		List<Item> items = new ArrayList<>();
		for (Result<Item> result : client.listObjects(ListObjectsArgs.builder().bucket(bucket).prefix(prefix).recursive(recursive).build())) {
			// Each listing result is unwrapped here, so an error surfaces on the item that caused
			// it.
			Item item = call(String.format("获取资源列表%s错误", path), result::get);
			// Drops a marker object whose key equals the prefix itself, so a folder is not listed
			// inside itself.
			if (!item.objectName().equals(prefix)) {
				items.add(item);
			}
		}
		return items;
	}

	private static String toKey(String path) {
		return StringUtils.removeStart(path, "/");
	}

	/** 文件夹的名称前缀（以/结尾，根路径为空） */
	private static String toFolderKey(String path) {
		// Examples: / and the empty path give the empty prefix, which lists the whole bucket; /img
		// and /img/ both give img/.
		return toKey(path).isEmpty() ? "" : StringUtils.removeEnd(toKey(path), "/") + "/";
	}

	private static String getRequiredProperty(ConfigurationSection section, String name) {
		// A missing section or a blank value raises an error naming the missing key; the value is
		// returned trimmed.
		String value = section == null ? null : section.getProperty(name);
		if (StringUtils.isBlank(value)) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("Config.xml中resource-configuration缺少配置项%s", name));
		}
		return value.trim();
	}

	private static <T> T call(String message, MinIOCall<T> minIOCall) {
		try {
			return minIOCall.call();
		} catch (Exception e) {
			throw new ERPException(ERPExceptionType.ERROR, message, e);
		}
	}

	private interface MinIOCall<T> {
		T call() throws Exception;
	}
}
