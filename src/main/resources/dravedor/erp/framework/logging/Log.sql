-- 日志数据库表结构（H2），由Config.xml中日志数据库jdbc_url的INIT=RUNSCRIPT在连接时执行
create table if not exists Log_Web (
	serverStartId varchar(64), requestUUID varchar(64), dataArea varchar(64), path varchar(1024),
	userId varchar(64), userName varchar(128), clientSessionId varchar(64),
	startDateTime varchar(32), startDate date, startTime time, endDateTime varchar(32), endDate date, endTime time,
	duration decimal(20, 0), classQualifieldName varchar(512), methodSignature varchar(2048), remark varchar(1024)
);
