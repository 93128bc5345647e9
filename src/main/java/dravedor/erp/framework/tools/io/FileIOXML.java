/*
 * Reads and writes dom4j XML documents as UTF-8 files. Checked parse and I/O errors are turned
 * into ERPException with the file path in the message.
 */
package dravedor.erp.framework.tools.io;

import dravedor.erp.framework.exception.ERPException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

/**
 * 
 * XML文件读写工具类
 * 
 * 
 */
public final class FileIOXML {

	private FileIOXML() {
	}

	/**
	 * 读取XML文件
	 * 
	 * @param path 文件路径
	 * @return XML文档，文件不存在时返回null
	 */
	public static Document loadDocument(String path) {
		File file = new File(path);
		// A missing path or a directory returns null instead of failing, so callers must check the
		// result.
		if (!file.isFile()) {
			return null;
		}
		try {
			SAXReader reader = new SAXReader();
			reader.setEncoding("UTF-8");
			return reader.read(file);
		} catch (DocumentException e) {
			throw new ERPException(String.format("读取XML文件错误：%s", path), e);
		}
	}

	/**
	 * 以UTF-8格式化输出保存XML文件
	 * 
	 * @param path 文件路径
	 * @param doc XML文档
	 */
	public static void saveDocument(String path, Document doc) {
		OutputFormat format = OutputFormat.createPrettyPrint();
		format.setEncoding("UTF-8");
		// The file is created or overwritten. The writer is flushed while the stream is still
		// open; the stream closes only after the write.
		try (OutputStream out = new FileOutputStream(path)) {
			XMLWriter writer = new XMLWriter(out, format);
			writer.write(doc);
			writer.flush();
		} catch (IOException e) {
			throw new ERPException(String.format("保存XML文件错误：%s", path), e);
		}
	}

}
