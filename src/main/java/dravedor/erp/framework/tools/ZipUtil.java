/*
 * Compresses a string into Base64 zip text and extracts zip files into a directory.
 */
package dravedor.erp.framework.tools;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * 
 * 压缩工具类
 * 
 * 
 */
public final class ZipUtil {

	private ZipUtil() {
	}

	/**
	 * 将字符串（UTF-8）压缩为只含一个条目"0"的zip，返回其Base64编码
	 * 
	 * @param str 待压缩的字符串
	 * @return 压缩后的Base64字符串
	 */
	public static String compress(String str) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The zip stream must be closed before the buffer is read, because closing writes the
		// zip's central directory. Reading earlier would give an incomplete archive.
		try (ZipOutputStream zout = new ZipOutputStream(out)) {
			zout.putNextEntry(new ZipEntry("0"));
			zout.write(str.getBytes(StandardCharsets.UTF_8));
			zout.closeEntry();
		}
		return Base64.getEncoder().encodeToString(out.toByteArray());
	}

	/**
	 * 将zip文件解压到指定目录
	 * 
	 * @param zipPath zip文件路径
	 * @param descDir 解压目标目录
	 */
	public static void unZipFiles(String zipPath, String descDir) throws IOException {
		File destDir = new File(descDir);
		// The trailing separator keeps a sibling such as /data/out2 from passing the prefix check
		// for /data/out.
		String destPath = destDir.getCanonicalPath() + File.separator;
		try (ZipFile zip = new ZipFile(zipPath)) {
			for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements();) {
				ZipEntry entry = entries.nextElement();
				File outFile = new File(destDir, entry.getName());
				// Entry names are resolved to canonical paths first. A name like ../x that lands
				// outside the target throws IOException and stops extraction; files already
				// written stay on disk.
				if (!outFile.getCanonicalPath().startsWith(destPath)) {
					throw new IOException(String.format("压缩条目路径超出解压目录：%s", entry.getName()));
				}
				if (entry.isDirectory()) {
					outFile.mkdirs();
					continue;
				}
				outFile.getParentFile().mkdirs();
				try (InputStream in = zip.getInputStream(entry);
						OutputStream out = FileUtils.openOutputStream(outFile)) {
					IOUtils.copy(in, out);
				}
			}
		}
	}

}
