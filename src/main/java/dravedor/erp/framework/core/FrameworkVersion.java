/*
 * Loads framework version details from the classpath resource /dravedor/erp/version.txt and serves
 * them through a lazily created singleton. The private constructor parses key=value lines and
 * rejects incomplete data. getInstance builds the instance on its first call under
 * synchronization; if construction throws, the field stays null and the next call tries again.
 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 云平台框架版本信息类
 *
 * 版本文件为GongqiERPFramework.jar!/dravedor/erp/version.txt
 *
 * 主要记录了云平台框架的产品名称、版本、发布日期等信息
 *
 */

public class FrameworkVersion {
	private static FrameworkVersion instance;

	private static Logger logger = Logger
			.getLogger(FrameworkVersion.class);

	/**
	 * Product and url start with built-in defaults that matching lines in the file replace;
	 * version and publish date have none.
	 */
	private String product = "数字化工厂柔性设计平台";

	private String version;

	private String url = "https://www.vendor.example";

	private Date publishDate;

	private FrameworkVersion() {
		// A missing resource gives a null stream, so building the reader fails. That failure, like
		// any read or date-parse error, is wrapped in one ERPException.
		try (InputStream inputSteam = getClass().getResourceAsStream(
				"/dravedor/erp/version.txt")) {
			logger.debug("从GongqiERPFramework.jar!/dravedor/erp/version.txt中读取版本信息");

			BufferedReader bufferedReader = new BufferedReader(
					new InputStreamReader(inputSteam, "utf-8"));

			String itemString = "";
			while ((itemString = bufferedReader.readLine()) != null) {
				// Every line of the file is written to the log at info level before it is parsed.
				logger.info(itemString);
				// Lines are split on every '=', so a line without '=' or a value containing
				// another '=' is ignored. Only the product, version, url and date keys are read.
				String[] keyValues = itemString.split("=");
				if (keyValues.length == 2 && keyValues[0].equals("product")) {
					product = keyValues[1];
				} else if (keyValues.length == 2
						&& keyValues[0].equals("version")) {
					version = keyValues[1];
				} else if (keyValues.length == 2 && keyValues[0].equals("url")) {
					url = keyValues[1];
				} else if (keyValues.length == 2 && keyValues[0].equals("date")) {
					// A date value must match yyyy-MM-dd, or parse throws and the constructor
					// fails with the wrapped error.
					SimpleDateFormat formatter = new SimpleDateFormat(
							"yyyy-MM-dd");
					publishDate = formatter.parse(keyValues[1]);
				}
			}

		} catch (Exception e) {
			throw new ERPException(
					"从GongqiERPFramework.jar!/dravedor/erp/version.txt中读取版本信息时出现错误！",
					e);
		}

		// Because product and url have defaults, the file must at least supply version and date;
		// otherwise a WARN-level ERPException is thrown.
		if (product == null || version == null || url == null
				|| publishDate == null || product.equals("")
				|| version.equals("") || url.equals("")) {
			throw new ERPException(
					ERPExceptionType.WARN,
					"DravedorERPFramework.jar!/dravedor/erp/version.txt中的版本信息不完整！");
		}
	}

	public synchronized static FrameworkVersion getInstance() {
		if (instance == null) {
			instance = new FrameworkVersion();
		}

		return instance;
	}

	/**
	 * 产品名称
	 *
	 * @return String
	 */
	public String getProduct() {
		return product;
	}

	/**
	 * 版本号
	 *
	 * @return String
	 */
	public String getVersion() {
		return version;
	}

	/**
	 * 产品网址
	 *
	 * @return String
	 */
	public String getURL() {
		return url;
	}

	/**
	 * 版本发布日期
	 *
	 * @return Date
	 */
	public Date getPublishDate() {
		return publishDate;
	}

}
