/*
 * Holds the result of querying one data source group: the data, start index, record count, maximum
 * count and a command result. setResult stores the data and recomputes the counts when the data is
 * a List. The deprecated fillResultByExecuteQuery runs an HQL query itself: it either counts the
 * total rows for paging or checks the list limit, then fetches one page and records it.
 */
package dravedor.erp.gotmodel.form.datasource;

import dravedor.erp.framework.data.DataAreaObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.gotmodel.form.remote.CommandResult;
import dravedor.erp.gotmodel.query.QueryHqlObject;
import dravedor.erp.gotmodel.query.QueryType;
import dravedor.erp.gotmodel.table.DAO;
import dravedor.erp.gotmodel.table.DAOHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jxl.common.Logger;

public class FormDataSourceGroupResult implements Serializable{

    private static Logger logger = Logger.getLogger(FormDataSourceGroupResult.class);
    
    private static final long serialVersionUID = 1L;
    public String groupAlias;
    public ArrayList<String> aliasList;
    public Map<String,Map<String,List<Map<String,Object>>>> dynamicColumns = new HashMap<>();
    public Object dataResult;
    public int startIndex;
    public int recordCounts;
    /**
     * Stays -1 until a count is known; setResult and the paging path overwrite it.
     */
    public int maxCounts = -1;
    public boolean exceedMax;
    public CommandResult commandResult = new CommandResult();
    public boolean autoSaveRecord = true;
    
    public void setResult(Object result){
        // Refuses to store the result object inside itself, which would make it reference itself.
        if(this == result){
            throw new ERPException(ERPExceptionType.WARN, "检测到死循环");
        }
        this.dataResult = result;
        this.updateCounts();
    }
    
    //根据结果数据更新记录数与别名列表
    private void updateCounts(){
        // With no group alias, only the counts change and aliasList is left as it was; with an
        // alias, aliasList is rebuilt to hold only that alias. Non-List data leaves the counts
        // unchanged, and a List sets both recordCounts and maxCounts to its size.
        if(this.groupAlias == null){
            if(this.dataResult != null && this.dataResult instanceof List){
                List list = (List) this.dataResult;
                if(list != null){
                    this.recordCounts = list.size();
                    this.maxCounts = this.recordCounts;
                }
            }
        }else{
            this.aliasList = new ArrayList<>();
            this.aliasList.add(this.groupAlias);
            if(this.dataResult instanceof List){
                List list = (List) this.dataResult;
                this.recordCounts = list.size();
                this.maxCounts = this.recordCounts;
            }
        }
    }
    
    @Deprecated
    public void fillResultByExecuteQuery(
            QueryHqlObject queryObject,
            boolean dataPaging,
            int startIndex,
            int pageSize,
            boolean fromFirst,
            boolean isDistinct){
        int counts = 0;
        if(dataPaging){
            //需要分页，计算数据总行数
            String hql = queryObject.hql;
            //from子句从第一个单独的from开始（不是fromDate等名称中的from），DISTINCT查询按去重后的行数计数
            Matcher fromMatcher = Pattern.compile("(^|\\s)from\\s", Pattern.CASE_INSENSITIVE).matcher(hql);
            // If no standalone "from" is found, the count query is built from the whole text,
            // starting at index 0; for "select a.x from Item a order by a.x" the slice starts at "
            // from Item a order by a.x".
            String totalHql = hql.substring(fromMatcher.find() ? fromMatcher.start() : 0, hql.length());
            totalHql = isDistinct ? hql : "SELECT COUNT(*) " + totalHql;
            try{
                // The last " order by " and everything after it are dropped, since ordering does
                // not change a count; the match ignores case but needs a space on both sides.
                if(totalHql.toLowerCase().indexOf(" order by ") != -1){
                    totalHql = totalHql.substring(0, totalHql.toLowerCase().lastIndexOf(" order by "));
                }
                List recordCounts = DAOHelper.getPropertiesList(totalHql, queryObject.params);
                // A DISTINCT query returns its distinct rows, so their number is the total; a
                // COUNT query may return several Long rows, which are summed.
                if(isDistinct){
                    counts = recordCounts.size();
                }else{
                    for(Long recordCount:(List<Long>)recordCounts){
                        counts += recordCount;
                    }
                }
            }catch(Exception e){
                // A failure while counting is only logged: counts keeps whatever had been summed,
                // 0 if nothing, and paging carries on with that total.
                logger.error("获取数据总行数错误：" + totalHql, e);
            }
            this.maxCounts = counts;
            // For example, 25 rows with page size 10 give start 15, while 4 rows give -6, which is
            // clamped to 0.
            if(startIndex == -999999){
                //最后一页，查询最后 pageSize 条数据
                startIndex = counts - pageSize;
                if(startIndex < 0){
                    startIndex = 0;
                }
                fromFirst = true;
            }
        }
        if(!dataPaging){
            // Without paging, one row is requested at the offset equal to the list limit; getting
            // that row back means the query has more rows than the limit allows, so the call fails
            // with a warning.
            List tmp = DataAreaObjectContainer.getCurrentDataAreaInstance(DAO.class).getList(queryObject.hql, queryObject.params, DAOHelper.getMaxListSize(), 1);
            if(tmp != null && tmp.size() == 1){
                    throw new ERPException(ERPExceptionType.WARN,String.format("查询数据量超过管理员设置的数据上限%s条，请与管理员联系", DAOHelper.getMaxListSize()));
            }
            // The page size then becomes the limit, so the fetch below returns at most that many
            // rows starting at startIndex.
            pageSize = DAOHelper.getMaxListSize();
        }
        List dataList;
        // Properties queries return alias maps, and any key containing '$' is rewritten with '.',
        // so "cust$name" becomes "cust.name"; the keys are copied to an array first so the map can
        // be changed while looping.
        if(queryObject.queryType == QueryType.Properties){
            dataList = DAOHelper.getPropertiesListAliasMap(queryObject.hql, queryObject.params, startIndex, pageSize);
            for(Object object:dataList){
                if(object instanceof Map){
                    Map dataMap = (Map) object;
                    String[] keys = (String[]) dataMap.keySet().toArray(new String[dataMap.size()]);
                    for(String key:keys){
                        if(key.contains("$")){
                            dataMap.put(key.replace("$", "."), dataMap.remove(key));
                        }
                    }
                }
            }
        }else{
            dataList = DataAreaObjectContainer.getCurrentDataAreaInstance(DAO.class).getList(queryObject.hql, queryObject.params, startIndex, pageSize);
        }
        this.dataResult = dataList;
        this.startIndex = startIndex;
        this.recordCounts = dataList.size();
        // With paging, maxCounts keeps the total counted above; without paging, it equals the
        // number of rows fetched.
        if(!dataPaging){
            this.maxCounts = this.recordCounts;
        }
    }
    
}
