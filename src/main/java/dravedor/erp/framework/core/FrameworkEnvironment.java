/*
 * Serves framework-wide settings through static getters that read properties from the
 * configuration of the environment object held in ObjectContainer. Most getters read their
 * property on first use and cache the parsed value in a static field. When the property is absent
 * or blank, they fall back to a built-in default, so configuration edits made after the first call
 * are not picked up. The environment must be registered in the container before any getter runs.
 * The directory getters and the JDBC URL helper defer to that same environment.
 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.configuration.ConfigurationSection;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.security.sessionstore.UserSessionStoreType;

import java.io.File;

import org.apache.commons.lang.StringUtils;

public class FrameworkEnvironment {

	private static Logger logger = Logger.getLogger(FrameworkEnvironment.class);

	private static File dravedorDir = null;

	private static File tmpDir = null;

	private static Boolean debug = null;

	private static UserSessionStoreType userSessionStoreType = null;

	/**
	 * Cached parsed length; null means the property has not yet been read.
	 */
	private static Integer jsoncompressLength = null;

	private static String queryWildcardCharacter;

	private static String objectsSolutionName;

	public static int getJsoncompressLength() {
		// Falls back to 102400 (1024 * 100) when the property is absent. A non-numeric value makes
		// Integer.valueOf throw NumberFormatException before anything is assigned, so the field
		// stays null and the next call reads the configuration again.
		if (jsoncompressLength == null) {
			String propertyValue = ObjectContainer.getInstance(DravedorEnvironment.class).getConfiguration()
					.getSection("general-configuration").getProperty("dravedor.framework.web.jsoncompress_length");
			if (propertyValue == null) {
				jsoncompressLength = 1024 * 100;
			} else {
				jsoncompressLength = Integer.valueOf(propertyValue);
			}
		}
		return jsoncompressLength;
	}

	/**
	 * 查询实体参数通配符星号
	 */
	public static String getQueryWildcardCharacter() {
		if (queryWildcardCharacter == null) {
			String value = ObjectContainer.getInstance(DravedorEnvironment.class).getConfiguration()
					.getSection("general-configuration").getProperty("dravedor.framework.query.wildcard_character");
			// A blank or whitespace-only value counts as absent and yields "*"; otherwise the
			// trimmed value is cached, e.g. " % " becomes "%".
			if (StringUtils.isNotBlank(value)) {
				queryWildcardCharacter = value.trim();
			} else {
				queryWildcardCharacter = "*";
			}
		}
		return queryWildcardCharacter;
	}

	/**
	 * 临时目录
	 * 
	 * 调用Gongqi环境的同名方法
	 * 
	 * @see dravedor.erp.framework.core.DravedorEnvironment#getTmpDir()
	 */
	public synchronized static File getTmpDir() {
		// The temporary directory is not cached here and is fetched from the environment on every
		// call.
		return ObjectContainer.getInstance(DravedorEnvironment.class).getTmpDir();
	}

	/**
	 * Gongqi设计时根目录
	 * 
	 * 调用Gongqi环境的同名方法
	 * 
	 * @see dravedor.erp.framework.core.DravedorEnvironment#getDravedorDir()
	 */
	public synchronized static File getDravedorDir() {
		// The root directory is fetched once and then reused for every later call.
		if (dravedorDir == null) {
			dravedorDir = ObjectContainer.getInstance(DravedorEnvironment.class).getDravedorDir();
		}
		return dravedorDir;
	}

	/**
	 * 数据库连接地址：H2的相对路径（jdbc:h2:./）相对于环境根目录，而不是工作目录（只换算;之前的数据库路径）
	 */
	public static String resolveJdbcUrl(String jdbcUrl) {
		String h2RelativeUrl = "jdbc:h2:./";
		// URLs that do not start with the relative H2 prefix are returned unchanged. jdbcUrl must
		// not be null.
		if (!jdbcUrl.startsWith(h2RelativeUrl)) {
			return jdbcUrl;
		}
		// Only the text before the first ';' is the path; settings after it are appended verbatim.
		// For example, "jdbc:h2:./db/erp;AUTO_SERVER=TRUE" with root /opt/app takes "db/erp"
		// (after the 10-character prefix), resolves it to /opt/app/db/erp, and yields
		// "jdbc:h2:/opt/app/db/erp;AUTO_SERVER=TRUE".
		int end = jdbcUrl.indexOf(';') < 0 ? jdbcUrl.length() : jdbcUrl.indexOf(';');
		return "jdbc:h2:" + new File(ObjectContainer.getInstance(DravedorEnvironment.class).getDravedorDir(),
				jdbcUrl.substring(h2RelativeUrl.length(), end)).getAbsolutePath() + jdbcUrl.substring(end);
	}

	/**
	 * Gongqi的Debug模式
	 */
	public synchronized static boolean isDebug() {
		if (debug == null) {
			// Boolean.valueOf returns true only for "true" in any letter case. A missing property
			// or any other text gives false, which is then cached like a real value.
			debug = Boolean.valueOf(ObjectContainer.getInstance(DravedorEnvironment.class).getConfiguration()
					.getSection("general-configuration").getProperty("dravedor.framework.core.debug"));
		}
		return debug;
	}

	public synchronized static UserSessionStoreType getUserSessionStoreType() {
		if (userSessionStoreType == null) {
			ConfigurationSection section = ObjectContainer.getInstance(DravedorEnvironment.class).getConfiguration()
					.getSection("session-configuration");
			// Without a session section the store type defaults to Memory, and that default is
			// cached too.
			if (section == null) {
				userSessionStoreType = UserSessionStoreType.Memory;
				return userSessionStoreType;
			}
			String value = section.getProperty("dravedor.framework.security.session.store");
			if (StringUtils.isNotBlank(value)) {
				try {
					// valueOf needs the exact enum constant name, case included. An unknown name
					// is logged as a warning with the exception and also falls back to Memory.
					userSessionStoreType = UserSessionStoreType.valueOf(value);
				} catch (Exception e) {
					logger.warn(
							String.format("%s无效的属性值%s", "dravedor.framework.security.session.store", value),
							e);
					userSessionStoreType = UserSessionStoreType.Memory;
				}
			} else {
				userSessionStoreType = UserSessionStoreType.Memory;
			}
		}
		return userSessionStoreType;
	}

	public synchronized static String getObjectsSolutionName() {
		if (objectsSolutionName == null) {
			objectsSolutionName = ObjectContainer.getInstance(DravedorEnvironment.class).getConfiguration()
					.getSection("general-configuration").getProperty("dravedor.framework.objects.solutionname");
		}
		// A missing property leaves the field null, so the configuration is read again on every
		// call and the default solution name is returned without being cached.
		if (objectsSolutionName == null) {
			return "dravedor.df.basedata";
		} else {
			return objectsSolutionName;
		}
	}

	private static String webAnonymousUserId = null;

	/**
	 * 获取用户模拟登录的id
	 */
	public static String getWebAnonymousUserId() {
		// Blank, not just null, is the not-yet-read test, and a blank configured value is replaced
		// by "admin" before caching.
		if (StringUtils.isBlank(webAnonymousUserId)) {// 用户名
			webAnonymousUserId = ObjectContainer.getInstance(DravedorEnvironment.class).getConfiguration()
					.getSection("general-configuration").getProperty("dravedor.framework.web.anonymous.userId");
			if (StringUtils.isBlank(webAnonymousUserId)) {
				webAnonymousUserId = "admin";
			}
		}
		return webAnonymousUserId;
	}
}
