package dravedor.erp.gotmodel.imex;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.gotmodel.core.LayeredGOTEntityManager;
import dravedor.erp.gotmodel.form.remote.CommandResult;
import dravedor.erp.gotmodel.form.remote.FormParam;
import dravedor.erp.gotmodel.table.DravedorRecord;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base class for one import target: subclasses describe the sheet, the record class, the column
 * list and the variables, and may override the per-field and per-row hooks. The constructor calls
 * init, so subclass setup happens there. Because init runs before a subclass's own field
 * initializers, any value it assigns to a subclass field that has an initializer is overwritten
 * afterwards. Every hook here defaults to a no-op or a pass-through: fields and rows are left
 * unchanged, every row is imported and no command result is returned.
 */
public abstract class ImportTable {

    protected String label = "";

    protected boolean active = false;

    protected boolean visible = false;

    protected String sheetName = null;

    protected boolean hasHeader = false;

    protected ImportMode importMode = ImportMode.Append;

    protected ImportRowType rowType = ImportRowType.DravedorRecord;

    protected ImportWriteMode writeMode = ImportWriteMode.Save;

    /**
     * Must be set before getImportTableName is called, since the entity name is looked up from
     * this class.
     */
    public Class<? extends DravedorRecord> tableClass  = null;

    /**
     * Filled by subclasses in init; getImportFields returns this list itself, so changes a caller
     * makes to it affect the table.
     */
    protected final List<ImportField> fields = new ArrayList<ImportField>();

    protected final List<ImportVarDefination> variableDefinations = new ArrayList<ImportVarDefination>();
    protected final Map<String, Object> variableValues = new HashMap<String, Object>();



    protected FormParam formParam = null;
    protected boolean alertInfo = true;
    protected boolean autoCloseForm = false;
    protected TransactionScope transactionScope = TransactionScope.Global;
    protected boolean validateDataRef = true;

    public ImportTable() {
        this.init();
    }

     protected abstract void init();

    protected void convertVars() {
        // 转变变量值
    }

    /**
     * Called for each field value; the default returns the input unchanged.
     */
    public Object convertField(ImportField importField, Object input) {
        // 对字段进行特殊处理
        return input;
    }

    public void convert(DravedorRecord record) {
        // 对行进行特殊处理
    }

    public void convert(Map<String, Object> map) {
        // 对行进行特殊处理
    }

    public boolean isImport(DravedorRecord record) {
        // 判断是否导入
        return true;
    }

    public boolean isImport(Map<String, Object> map) {
        // 判断是否导入
        return true;
    }


    protected void doImport(Map<String, Object> data) {
        // 执行单据里的其他导入操作
    }

    public String getImportLable() {
        return this.label;
    }

    public String getSheetName(){ return this.sheetName;}

    public ImportMode getImportMode() {
        return importMode;
    }

    public ImportRowType getRowType() {
        return rowType;
    }

    public ImportWriteMode getWriteMode() {
        return writeMode;
    }

    public String getImportTableName() {
        return ObjectContainer.getInstance(LayeredGOTEntityManager.class).getEntityName(tableClass);
    }

    public List<ImportField> getImportFields() {
        return fields;
    }

    /**
     * Keeps the column order, and returns an empty list when no column is flagged as identity.
     */
    public List<ImportField> getIdentityImportFields(){
        List<ImportField> resultList = new ArrayList<>();
        for ( ImportField importField : fields){
            if(importField.getIdentity()){
                resultList.add(importField);
            }
        }
        return resultList;
    }

    public List<ImportVarDefination> getImportVariables() {
        return this.variableDefinations;
    }

    public boolean getActive(){return this.active;}

    public String getLabel () {return this.label;}

    public boolean getVisible () {return this.visible;}

    public boolean hasHeader () {return this.hasHeader;}

    public final boolean hasVariables() {
        return variableDefinations.size() > 0;
    }

    /**
     * 设置请求
     */
    public void setFormParam(FormParam sourceForm){
        this.formParam = sourceForm;
    }

    /**
     * 获取错误返回消息
     */
    protected CommandResult getCommandResult(){
        return  null;
    }
}
