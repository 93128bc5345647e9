package dravedor.erp.gotmodel.table;

import dravedor.erp.framework.exception.ERPException;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.sql.Date;
import java.sql.Time;
import java.util.HashMap;
import java.util.Map;

/**
 * GOT表记录的基类，生成的表类继承该类
 * 
 */
public abstract class DravedorRecord<T> {
	private String createdSessionId;
	private String modifiedSessionId;
	private Date createdDate;
	private Time createdTime;
	private String createdBy;
	private Date modifiedDate;
	private Time modifiedTime;
	private String modifiedBy;

	/**
	 * 将记录转换为字段名到值的Map，字段名a_b$c对应a.b.c
	 */
	public Map<String, Object> castToMap() {
		Map<String, Object> map = new HashMap<String, Object>();
		for (Method method : getClass().getMethods()) {
			String name = method.getName();
			if (!name.startsWith("get") || name.length() == 3 || method.getParameterCount() != 0
					|| Modifier.isStatic(method.getModifiers()) || method.getDeclaringClass() == Object.class)
				continue;
			String fieldName = Character.toLowerCase(name.charAt(3)) + name.substring(4);
			int index = fieldName.lastIndexOf('$');
			if (index >= 0)
				fieldName = fieldName.substring(0, index).replace('_', '.') + "." + fieldName.substring(index + 1);
			try {
				map.put(fieldName, method.invoke(this));
			} catch (Exception e) {
				throw new ERPException(String.format("读取记录字段%s时出现错误", fieldName), e);
			}
		}
		return map;
	}

	public String getCreatedSessionId() {
		return createdSessionId;
	}

	public void setCreatedSessionId(String createdSessionId) {
		this.createdSessionId = createdSessionId;
	}

	public void setModifiedSessionId(String modifiedSessionId) {
		this.modifiedSessionId = modifiedSessionId;
	}

	public Date getCreatedDate() {
		return createdDate;
	}

	public void setCreatedDate(Date createdDate) {
		this.createdDate = createdDate;
	}

	public Time getCreatedTime() {
		return createdTime;
	}

	public void setCreatedTime(Time createdTime) {
		this.createdTime = createdTime;
	}

	public String getCreatedBy() {
		return createdBy;
	}

	public void setCreatedBy(String createdBy) {
		this.createdBy = createdBy;
	}

	public void setModifiedDate(Date modifiedDate) {
		this.modifiedDate = modifiedDate;
	}

	public void setModifiedTime(Time modifiedTime) {
		this.modifiedTime = modifiedTime;
	}

	public void setModifiedBy(String modifiedBy) {
		this.modifiedBy = modifiedBy;
	}
}
