/*
 * Runtime data source of a form, filled from its GOT node by init; init leaves the join source and
 * the group untouched.
 */
package dravedor.erp.gotmodel.form.datasource;

import dravedor.erp.gotmodel.gotnode.GOT_Form;

/**
 * 画面运行时的数据源，可由各层的画面继承
 */
public class FormDataSource {

    public String id;
    public String alias;
    //连接的数据源
    public FormDataSource joinSource;
    public String joinType;
    public FormDataSourceGroup group;
    //GOT画面的数据源节点
    public GOT_Form.FormDataSource node;

    /**
     * 根据GOT画面的数据源节点初始化
     */
    public void init(GOT_Form.FormDataSource node) {
        // Id and alias both start out as the node name.
        this.id = node.getName();
        this.alias = node.getName();
        this.joinType = node.getJoinType();
        this.node = node;
    }

}
