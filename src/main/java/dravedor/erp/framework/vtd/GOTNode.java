/*
 * Wraps one element of a GOT entity's VTD-parsed XML as an entity reference plus a node index.
 * Each read first acquires the entity's navigator, moves it back to the stored index with
 * recoverNode, reads through it, and releases the navigator in finally. This way each read starts
 * from this node, whatever position earlier calls left behind. Navigation errors are wrapped in
 * ERPException, except that dumpFragment lets NavException through to its caller.
 */
package dravedor.erp.framework.vtd;

import com.ximpleware.NavException;
import com.ximpleware.VTDNav;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import java.io.IOException;

/**
 * 
 * GOT 实体中一个元素节点的句柄：所属实体 {@link EntityNode} + 节点在 VTDNav 中的索引
 * 
 */
public class GOTNode {

	private EntityNode entity;
	private int nodeIndex;

	/**
	 * The protected constructor lets subclasses and same-package code create the handle first and
	 * set the entity and index later through bindEntity and setNodeIndex.
	 */
	protected GOTNode() {
	}

	public GOTNode(EntityNode entity, int nodeIndex) {
		this.entity = entity;
		this.nodeIndex = nodeIndex;
	}

	void bindEntity(EntityNode entity) {
		this.entity = entity;
	}

	void setNodeIndex(int nodeIndex) {
		this.nodeIndex = nodeIndex;
	}

	/**
	 * @return 所属实体
	 */
	public EntityNode getEntity() {
		return this.entity;
	}

	/**
	 * 恢复到节点所在位置，不上锁
	 * 
	 * @throws NavException
	 */
	protected void recoverNode() throws NavException {
		// Expects the caller to already hold the navigator from acquireEntityNav. It only
		// repositions the cursor.
		this.entity.getNav(false).recoverNode(this.nodeIndex);
	}

	/**
	 * @return 节点元素名称
	 */
	public String getNodeType() {
		try {
			VTDNav entityNav = this.entity.acquireEntityNav();
			this.recoverNode();
			return VTDUtils.getName(entityNav);
		} catch (NavException e) {
			throw new ERPException(ERPExceptionType.ERROR, "获取节点类型错误", e);
		} finally {
			this.entity.releaseEntityNav();
		}
	}

	/**
	 * @return 节点 id 属性值
	 */
	public String getId() {
		return getAttributeValue("id");
	}

	/**
	 * @return 节点 name 属性值
	 */
	public String getName() {
		return getAttributeValue("name");
	}

	private String getAttributeValue(String attributeName) {
		try {
			VTDNav entityNav = this.entity.acquireEntityNav();
			this.recoverNode();
			return VTDUtils.getAttributeValue(entityNav, attributeName);
		} catch (NavException e) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("获取节点属性【%s】错误", attributeName), e);
		} finally {
			this.entity.releaseEntityNav();
		}
	}

	/**
	 * 导出节点 XML 片段
	 * 
	 * @return XML 片段
	 * @throws NavException
	 */
	public String dumpFragment() throws NavException {
		try {
			VTDNav entityNav = this.entity.acquireEntityNav();
			this.recoverNode();
			return VTDUtils.dumpFragment(entityNav);
		} catch (IOException e) {
			throw new ERPException(ERPExceptionType.ERROR, "GOTNode获取XML段失败!", e);
		} finally {
			this.entity.releaseEntityNav();
		}
	}

	/**
	 * @return 节点 XML 字符串
	 */
	public String asXML() {
		try {
			// The unchecked variant of dumpFragment: a NavException becomes ERPException.
			return dumpFragment();
		} catch (NavException e) {
			throw new ERPException(ERPExceptionType.ERROR, "GOTNode获取XML失败!", e);
		}
	}

}
