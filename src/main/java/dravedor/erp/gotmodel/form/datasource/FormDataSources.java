/*
 * Builds the runtime data sources for one form and arranges them into groups, one per root data
 * source, keyed by group alias. create resolves and initializes each declared source, links each
 * one to the source it joins, and starts a group for each root. It then keeps attaching every
 * non-root source to the group of the source it joins until all are placed. Finally, each group is
 * linked to the group its main source joins, and each group sets up its query table, alias list
 * and relation parents. Both lookups search every group's sources and return the first match, or
 * null.
 */
package dravedor.erp.gotmodel.form.datasource;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.gotmodel.core.LayeredGOTEntityManager;
import dravedor.erp.gotmodel.form.DravedorForm;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_Form;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FormDataSources{

  public Map<String,FormDataSourceGroup> groups = new HashMap<>();
  public DravedorForm form;

  public FormDataSources() {
  }
  
  /**
   * Linear search over all groups; the groups are visited in HashMap order.
   */
  public FormDataSource getDataSourceById(String id){
      Iterator it = this.groups.values().iterator();
      while(it.hasNext()){
          FormDataSourceGroup group = (FormDataSourceGroup) it.next();
          for(FormDataSource fds:group.sources){
              if(fds.id.equals(id)){
                  return fds;
              }
          }
      }
      return null;
  }
  
  public FormDataSource getDataSourceByAlias(String alias){
      Iterator it = this.groups.values().iterator();
      while(it.hasNext()){
          FormDataSourceGroup group = (FormDataSourceGroup) it.next();
          for(FormDataSource fds:group.sources){
              if(fds.alias.equals(alias)){
                  return fds;
              }
          }
      }
      return null;
  }
  
  /**
   * Returns null when the form declares no data sources; the result of getForm is used directly.
   */
  public static FormDataSources create(String formId) {
      GOT_Form form = ObjectContainer.getInstance(GOTManager.class).getForm(formId);
      //没有FormDataSources 禁止创建
      List<GOT_Form.FormDataSource> formDataSourceNodes = form.getFormDataSources();
      if(formDataSourceNodes.isEmpty()){
          return null;
      }
      Map<String,FormDataSource> formDataSourceInstanceMap = new HashMap<>();
      for (GOT_Form.FormDataSource formDataSourceNode : formDataSourceNodes) {
          String dataSourceName = formDataSourceNode.getName();
          // Each instance comes from the layered entity manager by form name and source name, and
          // is initialized from its node before its id and alias are read below; a later node with
          // the same name replaces the earlier one in the map.
          FormDataSource formDataSourceInstance = ObjectContainer.getInstance(LayeredGOTEntityManager.class).getFormDataSource(form.getName(),dataSourceName);
          //初始化 FormDataSource
          formDataSourceInstance.init(formDataSourceNode);
          formDataSourceInstanceMap.put(dataSourceName,formDataSourceInstance);
      }
      //设置连接数据源
      Collection<FormDataSource> formDataSourceInstances = formDataSourceInstanceMap.values();
      for (FormDataSource formDataSource : formDataSourceInstances) {
          // Looks the node up again by the id the instance received during init.
          GOT_Form.FormDataSource formDataSourceNode = form.getFormDataSource(formDataSource.id);
          // A root's join source is its relation source and a join node's is its join source; both
          // are resolved by name in the instance map, giving null when the name is not there.
          if(formDataSourceNode instanceof GOT_Form.FormDataSourceRoot){
              GOT_Form.FormDataSource relationSource = ((GOT_Form.FormDataSourceRoot)formDataSourceNode).getRelationSource();
              if(relationSource != null){
                formDataSource.joinSource = formDataSourceInstanceMap.get(relationSource.getName());
              }
          }else if(formDataSourceNode instanceof GOT_Form.FormDataSourceJoin){
              GOT_Form.FormDataSource joinSource = ((GOT_Form.FormDataSourceJoin)formDataSourceNode).getJoinSource();
              if(joinSource != null){
                formDataSource.joinSource = formDataSourceInstanceMap.get(joinSource.getName());
              }
          }
      }

      FormDataSources formDataSources = new FormDataSources();
      //所有的主根节点组谱化
      for (FormDataSource formDataSource : formDataSourceInstances) {
          GOT_Form.FormDataSource formDataSourceNode = form.getFormDataSource(formDataSource.id);
          // Each root becomes the main source and first member of its own group, keyed by its
          // alias, and the group's link type copies the root's join type.
          if(formDataSourceNode instanceof GOT_Form.FormDataSourceRoot){
              FormDataSourceGroup dsGroup = new FormDataSourceGroup();
              dsGroup.sources.add(formDataSource);
              dsGroup.groupAlias = formDataSource.alias;
              dsGroup.mainSource = formDataSource;
              dsGroup.linkType = formDataSource.joinType;
              dsGroup.formDataSources = formDataSources;
              formDataSource.group = dsGroup;
              formDataSources.groups.put(dsGroup.groupAlias, dsGroup);
          }
      }

      //所有的派生节点依赖关系链谱化（非主根节点）
      boolean flag = true;
      boolean outFlag = true;
      boolean progress;
      // Each pass attaches unplaced sources whose join source already has a group. For example,
      // with root A, B joining A and C joining B, if C is visited before B in the first pass, C
      // stays unplaced while B joins A's group, and the second pass then adds C.
      while(outFlag){
          flag = true;
          progress = false;
          for (FormDataSource formDataSource : formDataSourceInstances) {
              if(formDataSource.group == null){
                  if(formDataSource.joinSource != null && formDataSource.joinSource.group != null){
                      formDataSource.group = formDataSource.joinSource.group;
                      formDataSource.group.sources.add(formDataSource);
                      progress = true;
                  }else{
                      flag = false;
                  }
              }
          }
          // The loop ends once every source is placed; a pass that leaves sources unplaced without
          // placing any new one could never finish, so it throws instead.
          if(flag){
              outFlag = false;
          }else if(!progress){
              //连接的数据源不存在或连接成环，不能连接到主根数据源
              throw new ERPException(ERPExceptionType.WARN, String.format("Form【id=%s】有数据源不能连接到主根数据源", formId));
          }
      }

      //指定组链组谱化
      for (FormDataSourceGroup dsGroup : formDataSources.groups.values()) {
          if(dsGroup.mainSource.joinSource != null){
              dsGroup.linkGroup = dsGroup.mainSource.joinSource.group;
          }else{
              dsGroup.linkGroup = null;
          }
      }
      for (FormDataSourceGroup group : formDataSources.groups.values()) {
          group.initQueryTable();
          group.initAliasList();
      }
      // Relation parents are fixed in a separate pass, after every group has its query table and
      // alias list.
      for (FormDataSourceGroup group : formDataSources.groups.values()) {
          group.fixRelationParent();
      }
      
      return formDataSources;
  }
}
