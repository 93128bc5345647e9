/*
 * Plain record for the sys-layer SysUser table, with getters and setters over user id, name,
 * enabled flag and password; login reads it by user id.
 */
package dravedor.df.basedata.layers.sys.tables;

import dravedor.erp.gotmodel.table.DravedorRecord;

/**
 * sys层GOT表SysUser（用户）的记录类：登录时按用户编号读取，Enabled为1（是）的用户可以登录
 *
 */
public class SysUser extends DravedorRecord<SysUser> {
	private String userId;
	private String userName;
	/**
	 * The enabled flag is an int, and per the class doc the value 1 means the user may log in.
	 */
	private int enabled;
	private String password;

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public int getEnabled() {
		return enabled;
	}

	public void setEnabled(int enabled) {
		this.enabled = enabled;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
