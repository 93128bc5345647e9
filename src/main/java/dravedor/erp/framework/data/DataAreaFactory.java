/*
 * Creates data areas from database connection settings; the second overload also names the driver
 * class and dialect.
 */
package dravedor.erp.framework.data;

/**
 * 账套工厂，负责创建新的账套
 * 
 */
public interface DataAreaFactory {
	void createDataArea(String dataArea, String dataAreaLabel, String dbURL, String dbUsername, String dbPassword);

	void createDataArea(String dataArea, String dataAreaLabel, String dbURL, String dbUsername, String dbPassword,
			String dbDriverClass, String dbDialect);
}
