package dravedor.erp.gotmodel.core;

import java.io.Serializable;

/**
 * 表之间的1:N关系描述，由GOT模型加载时生成（see issue: J19）
 */
public class Relation1N implements Serializable {

    private static final long serialVersionUID = 1L;

}
