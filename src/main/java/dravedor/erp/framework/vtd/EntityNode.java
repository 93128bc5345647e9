package dravedor.erp.framework.vtd;

import com.ximpleware.NavException;
import com.ximpleware.VTDException;
import com.ximpleware.VTDNav;
import com.ximpleware.XMLModifier;
import com.ximpleware.XPathEvalException;
import com.ximpleware.XPathParseException;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.gotmodel.core.EntityType;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.io.FileUtils;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * 
 * GOT - ERP Entity（GOT 实体根节点）的 VTDNav 封装：
 * 
 * <br>1、该类重新定义了 clone()的行为：会浅复制 VTDNav
 * <br>2、该类可以用于对于 VTDNav 的修改，前提必须使用该类提供的方法，进行设置或修改属性
 * <br>3、XPath 引擎的返回节点，请使用 {@link #acquireEntityNav()} 来查询，执行完毕后使用 {@link #releaseEntityNav()} 释放句柄
 * 
 */
public class EntityNode extends GOTNode {

	/**
	 * applyModifier replaces this nav. Anyone still holding the old reference keeps the pre-change
	 * document.
	 */
	private VTDNav nav;
	private XMLModifier modifier;
	private boolean modified = false;
	private ReentrantLock navLock = new ReentrantLock();
		
	public EntityNode(VTDNav entityNav) throws VTDException {
		this.nav = entityNav;
		this.modifier = new XMLModifier();
		// The modifier must be bound to the same nav it edits. applyModifier rebinds it after
		// every reparse.
		this.modifier.bind(entityNav);
		super.bindEntity(this);
		super.setNodeIndex(entityNav.getRootIndex());
	}
	
	/**
	 * 传入的参数必须是完整的 Entity File,否则解析出错
	 * 
	 * @param entityFile 解析该文件为 GOT 实体
	 * @return GOTEntity 实例
	 */
	public static EntityNode parse(File entityFile) {
		try {
			return parse(FileUtils.readFileToByteArray(entityFile));
		} catch (IOException ioE) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("读取实体XML文件错误：%s", entityFile.getAbsolutePath()), ioE);
		}
	}
	
	
	/**
	 * @param entityXml 解析该实体字符串为 GOT 实体，<font color='red'>注意，当前使用是 UTF-8 解析 Bytes</font>
	 * @return GOTEntity 实例
	 */
	public static EntityNode parse(String entityXml) {
		return parse(entityXml.getBytes(StandardCharsets.UTF_8));
	}
	
	/**
	 * @param entityBytes 解析该实体 XML 对应字节码，得到 GOTEntity 实例。
	 * 
	 * @return 对应的 entity 实例
	 */
	public static EntityNode parse(byte[] entityBytes) {
		try {
			VTDNav nav = VTDUtils.parseXML(entityBytes);
			return new EntityNode(nav);
		} catch (VTDException | IOException e) {
			throw new ERPException(ERPExceptionType.ERROR, "解析实体XML错误", e);
		}
	}
	
	/**
	 * 返回 GOTEntity 内部封装的 VTDNav，注意该方法不是线程安全<br>
	 * 该方法会上锁，执行完任务后需要同时使用 {@link #releaseEntityNav()} 来释放句柄
	 * 
	 * @return 该 GOTEntity 实例内部 VTDNav
	 */
	public VTDNav acquireEntityNav() {
		// Each call takes the lock once. ReentrantLock counts holds, so every acquire needs its
		// own releaseEntityNav.
		return getNav(true);
	}
	
	/**
	 * 根据参数决定是否上锁，lock 为 false 时不上锁，兼容 JAVA XPath 引擎需求
	 * 
	 * @param lock 是否上锁
	 * @return 内部 VTDNav
	 */
	VTDNav getNav(boolean lock) {
		if (lock) {
			this.navLock.lock();
		}
		return this.nav;
	}
	
	/**
	 * 用于释放 {@link #acquireEntityNav()} 的锁
	 */
	public void releaseEntityNav() {
		// Unlocking only when the lock is held makes a release without an acquire a no-op rather
		// than an IllegalMonitorStateException.
		if (this.navLock.isHeldByCurrentThread()) {
			this.navLock.unlock();
		}
	}
	
	/**
	 * @return 获取对应的修改器，供内部属性修改使用
	 */
	synchronized XMLModifier getModifier() {
		return this.modifier;
	}
	
	/**
	 * 应用修改，更新内部文档树，类似于事务的提交
	 * 
	 * @throws VTDException
	 * @throws IOException
	 */
	public void applyModifier() throws VTDException, IOException {
		this.navLock.lock();
		try {
			// Order matters. The new nav comes first, the root index is read from it, and only
			// then is the modifier reset and bound to it, so later edits apply to the reparsed
			// document.
			this.nav = this.modifier.outputAndReparse();
			super.setNodeIndex(this.nav.getRootIndex());
			this.modifier.reset();
			this.modifier.bind(this.nav);
			// Set only here and never cleared, so it stays true for the life of this object.
			this.modified = true;
		} finally {
			this.navLock.unlock();
		}
	}
	
	/**
	 * 判断该 Entity 在本次会话中是否进行了实质修改
	 * 
	 * @return 是否有修改
	 */
	public boolean hasModify() {
		return this.modified;
	}
	
	/**
	 * @return 自身的实体类型
	 */
	public EntityType getEntityType() {
		return EntityType.valueOf(super.getNodeType());
	}

	/**
	 * 基于 id 属性获取对应的子节点
	 * 
	 * @param nodeId 元素节点 id 属性值
	 * @return 子节点
	 */
	public GOTNode getChildNode(String nodeId) {
		this.navLock.lock();
		try {
			super.recoverNode();
			// The id goes in as an XPath literal so quotes inside it cannot end the expression.
			// "//" yields the first matching element in document order; null is returned when
			// nothing matches.
			if (!VTDUtils.toXPathElement(nav, String.format("//*[@id=%s]", toXPathLiteral(nodeId)))) {
				return null;
			}
			return new GOTNode(this, nav.getCurrentIndex());
		} catch (NavException | XPathParseException | XPathEvalException e) {
			throw new ERPException(ERPExceptionType.ERROR, 
					String.format("获取实体【id=%s】子节点【id=%s】错误", super.getId(), nodeId), e);
		} finally {
			this.navLock.unlock();
		}
	}
	
	/**
	 * 将值转为 XPath 字符串字面量，值中的引号不会破坏表达式
	 */
	private static String toXPathLiteral(String value) {
		// A null value becomes the text "null". Example: a'b"c becomes concat('a',"'",'b"c').
		String text = String.valueOf(value);
		if (!text.contains("'")) {
			return "'" + text + "'";
		}
		if (!text.contains("\"")) {
			return "\"" + text + "\"";
		}
		// Used only when the value holds both quote kinds. Each ' closes the literal, inserts "'"
		// and reopens it.
		return "concat('" + text.replace("'", "',\"'\",'") + "')";
	}
	
	/**
	 * 重写 clone() 方法，复制一个新的 entity 对象，简单地复制 VTDNav （浅复制）
	 * @see VTDNav#cloneNav()
	 */
	@Override
	public EntityNode clone() {
		try {
			// The copy gets its own modifier and lock, and starts with modified false.
			return new EntityNode(nav.cloneNav());
		} catch (VTDException e) {
			throw new ERPException("clone GOTEntity Error", e);
		}
	}
	
	/**
	 * 
	 * @return 获取 DOM 根元素对象
	 */
	public Element toElement() {
		try {
			return DocumentHelper.parseText(asXML()).getRootElement();
		} catch (DocumentException dE) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("实体节点转换为Element对象错误：%s", this.asXML()), dE);
		}
	}
	
}
