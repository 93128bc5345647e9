/*
 * Extends commons-io FileUtils so its static file helpers are reachable through this class, and
 * adds reading a file as a dom4j document.
 */
package dravedor.erp.framework.util;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import java.io.File;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;

/**
 * 
 * 文件工具类，在commons-io的FileUtils基础上增加XML文件读取
 * 
 * 
 */
public class FileUtils extends org.apache.commons.io.FileUtils {

	/**
	 * 读取XML文件为dom4j文档
	 * 
	 * @param file XML文件
	 * @return XML文档
	 */
	public static Document readFileToDocument(File file) {
		try {
			SAXReader reader = new SAXReader();
			reader.setEncoding("UTF-8");
			return reader.read(file);
		} catch (DocumentException e) {
			// Parse failures become an ERROR-type ERPException that carries the absolute path.
			throw new ERPException(ERPExceptionType.ERROR, String.format("读取XML文件错误：%s", file.getAbsolutePath()), e);
		}
	}

}
