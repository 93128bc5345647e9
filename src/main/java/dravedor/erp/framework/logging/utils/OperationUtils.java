/*
 * Translates operation identifiers into Chinese display labels from a fixed table filled once at
 * class load, and falls back to the identifier itself when it has no entry.
 */
package dravedor.erp.framework.logging.utils;

import java.util.HashMap;
import java.util.Map;

public class OperationUtils {
	

	/**
	 * Written only during static initialisation and only read afterwards, so lookups from any
	 * thread see the complete table.
	 */
	private static final Map<String, String> operationNames = new HashMap<String, String>();
	
	static{
		operationNames.put("afterInit","画面打开后");
		operationNames.put("beforeInit","画面打开前");
		operationNames.put("doActiveRecord","切换记录");
		operationNames.put("doAfterInit","画面打开后(do)");
		operationNames.put("doBeforeInit","画面打开前(do)");
		operationNames.put("doButtonOK","点击按钮");
		operationNames.put("doDataTip","dataTip");
		operationNames.put("doDialog","打开对话框");
		operationNames.put("doFieldModified","修改字段");
		operationNames.put("doFormClosed","画面关闭后(do)");
		operationNames.put("doFormClosing","画面关闭时(do)");
		operationNames.put("doLookup","打开下拉框");
		operationNames.put("doLookupRefresh","下拉框数据刷新");
		operationNames.put("doLookupSelect","下拉框数据选择");
		operationNames.put("doMainForm","进入主表");
		operationNames.put("doModifiedEditor","修改编辑框");
		operationNames.put("doOpenLookup","打开自定义下拉框");
		operationNames.put("doRecordDelete","删除记录");
		operationNames.put("doRecordNew","新增记录");
		operationNames.put("doRecordRestore","恢复记录");
		operationNames.put("doRecordSave","保存记录");
		operationNames.put("doTabPageChanged","切换tab页");
		operationNames.put("executeQuery","查询数据");
		operationNames.put("formClosed","画面关闭后");
		operationNames.put("formClosing","画面关闭时");
	}
	
	public static String getOperationName(String operationId){
		// An id with no entry, such as "doPrint", comes back unchanged; a null id also comes back
		// as null, since HashMap allows a lookup with a null key.
		return operationNames.get(operationId) == null ? operationId : operationNames.get(operationId);
	}
}
