/*
 * Holds one web request log record as a plain mutable bean: request identity, data area, path,
 * user and session, the start and end instants, the elapsed duration, the handling class and
 * method, and a remark. Each start and end instant is kept three ways, a text date-time plus a
 * separate SQL date and SQL time, and no accessor keeps them in step, so whoever fills the record
 * must set all three consistently. MyBatisUtils loads a mapper resource built from this class's
 * simple name, so renaming the class changes which mapping file is looked up.
 */
package dravedor.erp.framework.logging.bean;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;

/**
 * Every getter returns its field as stored and every setter overwrites it without checks, so null
 * is accepted for any property.
 */
public class Log_Web extends AbstractLogRecord {
	
	//服务器启动日志id
	private String serverStartId;
	//请求UUID
	private String requestUUID;
	//数据库id
	private String dataArea;
	//请求唯一路径
	private String path;
	//用户id
	private String userId;
	//用户姓名
	private String userName;
	//客户端会话id
	private String clientSessionId;
	//开始时间
	private String startDateTime;
	//开始日期
	private Date startDate;
	//开始时间点
	private Time startTime;
	//结束时间
	private String endDateTime;
	//结束日期
	private Date endDate;
	//结束时间点
	private Time endTime;
	//耗时
	private BigDecimal duration;
	//接收请求类的全限定名
	private String classQualifieldName;
	//接收请求的方法全签名
	private String methodSignature;
	//操作说明
	private String remark;
	
	public String getServerStartId() {
		return serverStartId;
	}
	public void setServerStartId(String serverStartId) {
		this.serverStartId = serverStartId;
	}
	public String getRequestUUID() {
		return requestUUID;
	}
	public void setRequestUUID(String requestUUID) {
		this.requestUUID = requestUUID;
	}
	public String getDataArea() {
		return dataArea;
	}
	public void setDataArea(String dataArea) {
		this.dataArea = dataArea;
	}
	public String getPath() {
		return path;
	}
	public void setPath(String path) {
		this.path = path;
	}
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
	public String getClientSessionId() {
		return clientSessionId;
	}
	public void setClientSessionId(String clientSessionId) {
		this.clientSessionId = clientSessionId;
	}
	/**
	 * The text form is independent of startDate and startTime; setting one leaves the other two
	 * unchanged.
	 */
	public String getStartDateTime() {
		return startDateTime;
	}
	public void setStartDateTime(String startDateTime) {
		this.startDateTime = startDateTime;
	}
	public Date getStartDate() {
		return startDate;
	}
	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}
	public Time getStartTime() {
		return startTime;
	}
	public void setStartTime(Time startTime) {
		this.startTime = startTime;
	}
	/**
	 * As with the start values, the text end time, endDate and endTime are stored separately and
	 * can disagree.
	 */
	public String getEndDateTime() {
		return endDateTime;
	}
	public void setEndDateTime(String endDateTime) {
		this.endDateTime = endDateTime;
	}
	public Date getEndDate() {
		return endDate;
	}
	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}
	public Time getEndTime() {
		return endTime;
	}
	public void setEndTime(Time endTime) {
		this.endTime = endTime;
	}
	/**
	 * Stored exactly as given; nothing here derives it from the start and end values.
	 */
	public BigDecimal getDuration() {
		return duration;
	}
	public void setDuration(BigDecimal duration) {
		this.duration = duration;
	}
	/**
	 * The accessor names define the bean property name classQualifieldName, which MyBatis mappings
	 * resolve by name, so renaming them changes that property.
	 */
	public String getClassQualifieldName() {
		return classQualifieldName;
	}
	public void setClassQualifieldName(String classQualifieldName) {
		this.classQualifieldName = classQualifieldName;
	}
	public String getMethodSignature() {
		return methodSignature;
	}
	public void setMethodSignature(String methodSignature) {
		this.methodSignature = methodSignature;
	}
	public String getRemark() {
		return remark;
	}
	public void setRemark(String remark) {
		this.remark = remark;
	}
}
