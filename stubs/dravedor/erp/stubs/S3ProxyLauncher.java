package dravedor.erp.stubs;

import java.io.File;
import java.net.URI;
import java.util.Properties;

import org.gaul.s3proxy.AuthenticationType;
import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStoreContext;

/**
 * MinIO服务器的替身（仅用于测试和试运行）：在本机启动Maven Central上的S3兼容服务器S3Proxy（org.gaul:s3proxy），
 * 桶和对象存放在本地目录中。ResourceManagerMinIOImpl和LayerRespositoryMinIOImpl通过MinIO Java客户端访问它。
 *
 * 启动：mvn -B -q test-compile exec:java -Dexec.mainClass=dravedor.erp.stubs.S3ProxyLauncher -Dexec.classpathScope=test
 *       [-Dexec.args="目录 端口 accessKey secretKey"]，缺省为 Temp/s3proxy 9000 minioadmin minioadmin（与Config.xml一致）
 */
public class S3ProxyLauncher {

	/** 以dir为存储目录在localhost:port上启动S3Proxy，port为0时取空闲端口（见getPort()） */
	public static S3Proxy start(File dir, int port, String accessKey, String secretKey) throws Exception {
		dir.mkdirs();
		Properties properties = new Properties();
		properties.setProperty("jclouds.filesystem.basedir", dir.getAbsolutePath());
		BlobStoreContext context = ContextBuilder.newBuilder("filesystem").credentials(accessKey, secretKey)
				.overrides(properties).build(BlobStoreContext.class);
		S3Proxy s3Proxy = S3Proxy.builder().blobStore(context.getBlobStore())
				.endpoint(URI.create("http://localhost:" + port))
				.awsAuthentication(AuthenticationType.AWS_V2_OR_V4, accessKey, secretKey).build();
		s3Proxy.start();
		while (!"STARTED".equals(s3Proxy.getState())) {
			Thread.sleep(10);
		}
		return s3Proxy;
	}

	public static void main(String[] args) throws Exception {
		File dir = new File(args.length > 0 ? args[0] : "Temp/s3proxy");
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 9000;
		S3Proxy s3Proxy = start(dir, port, args.length > 2 ? args[2] : "minioadmin", args.length > 3 ? args[3] : "minioadmin");
		System.out.println(String.format("S3Proxy已启动：http://localhost:%s，目录%s", s3Proxy.getPort(), dir.getAbsolutePath()));
		Thread.currentThread().join();
	}
}
