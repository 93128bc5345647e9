/*
 * Layer repository that mirrors a MinIO bucket into a local temp folder on first use and serves
 * that folder as the layer root. Lazy initialisation is synchronized and downloads once; later
 * calls return the cached folder. Connection settings come from the layer-configuration section. A
 * missing setting, a missing bucket or any read error ends in an ERPException and leaves the root
 * unset, so the next call tries again.
 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.configuration.ConfigurationSection;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;

import java.io.File;
import java.io.InputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

import io.minio.BucketExistsArgs;
import io.minio.GetObjectArgs;
import io.minio.ListObjectsArgs;
import io.minio.MinioClient;
import io.minio.Result;
import io.minio.messages.Item;

/**
 * MinIO中的层仓库
 *
 * 桶中对象名称即相对层根目录的路径（如sys/model/got/tables/SysUser.xml，以/结尾的对象为空目录）；
 * 首次取层根目录时把整个桶取到本地目录{Temp}/layers-minio。服务地址、密钥和桶名取自Config.xml的layer-configuration
 */
public class LayerRespositoryMinIOImpl implements LayerRespository {

	private static Logger log = Logger.getLogger(LayerRespositoryMinIOImpl.class);

	private File layersRoot;

	@Override
	public synchronized File getLayersRoot() {
		if (layersRoot == null) {
			ConfigurationSection section = ObjectContainer.getInstance(DravedorEnvironment.class).getConfiguration()
					.getSection("layer-configuration");
			String bucket = getRequiredProperty(section, "dravedor.framework.layer.minio.bucket");
			MinioClient client = MinioClient.builder()
					.endpoint(getRequiredProperty(section, "dravedor.framework.layer.minio.endpoint"))
					.credentials(getRequiredProperty(section, "dravedor.framework.layer.minio.accesskey"),
							getRequiredProperty(section, "dravedor.framework.layer.minio.secretkey"))
					.build();
			File localDir = new File(FrameworkEnvironment.getTmpDir(), "layers-minio");
			try {
				if (!client.bucketExists(BucketExistsArgs.builder().bucket(bucket).build())) {
					throw new ERPException(ERPExceptionType.ERROR, String.format("MinIO层仓库的桶%s不存在", bucket));
				}
				// The folder is wiped first, so files that were deleted from the bucket do not
				// linger from an earlier run.
				FileUtils.deleteDirectory(localDir);
				localDir.mkdirs();
				int count = 0;
				// recursive(true) lists every object under all prefixes, not just the top level.
				for (Result<Item> result : client.listObjects(ListObjectsArgs.builder().bucket(bucket).recursive(true).build())) {
					String name = result.get().objectName();
					File file = new File(localDir, name);
					// An object name that resolves outside localDir, such as one containing ../,
					// is rejected before anything is written.
					if (!file.toPath().toAbsolutePath().normalize().startsWith(localDir.toPath().toAbsolutePath().normalize())) {
						throw new ERPException(ERPExceptionType.ERROR, String.format("MinIO层仓库中的对象%s越出层根目录", name));
					}
					// Names ending in / are directory markers; they are created as folders and not
					// counted.
					if (name.endsWith("/")) {
						file.mkdirs();
						continue;
					}
					try (InputStream input = client.getObject(GetObjectArgs.builder().bucket(bucket).object(name).build())) {
						FileUtils.copyInputStreamToFile(input, file);
					}
					// 对象存储不保存空目录：为源码方案、插件和扩展补建文件系统中的标准目录
					if (name.matches("(app/[^/]+/Application|plg/[^/]+/[^/]+/ApplicationPlugin|ext/[^/]+/ApplicationExtension)\\.xml")) {
						// For app/x/Application.xml, plg/x/y/ApplicationPlugin.xml or
						// ext/x/ApplicationExtension.xml, the standard model and binary subfolders
						// are created beside the descriptor.
						for (String dir : new String[] { "model/got", "model/resource", "binary/lib", "binary/classes" }) {
							new File(file.getParentFile(), dir).mkdirs();
						}
					}
					count++;
				}
				log.info(String.format("已从MinIO桶%s取得层文件%s个到%s", bucket, count, localDir.getPath()));
			} catch (ERPException e) {
				throw e;
			} catch (Exception e) {
				throw new ERPException(ERPExceptionType.ERROR, String.format("从MinIO桶%s读取层错误", bucket), e);
			}
			// Assigned only after the full download, so a failure leaves layersRoot null.
			layersRoot = localDir;
		}
		return layersRoot;
	}

	/**
	 * A null section or a blank value fails; the value returned is trimmed.
	 */
	private static String getRequiredProperty(ConfigurationSection section, String name) {
		String value = section == null ? null : section.getProperty(name);
		if (StringUtils.isBlank(value)) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("Config.xml中layer-configuration缺少配置项%s", name));
		}
		return value.trim();
	}
}
