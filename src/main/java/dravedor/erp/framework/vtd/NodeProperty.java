/*
 * Gives read and write access to one Property element inside an entity's XML, which is held as a
 * VTD-XML document shared by the whole entity. Each method borrows the entity's VTDNav, moves its
 * cursor back to this element's stored token index with recoverNode, reads or edits, and then
 * releases the nav in a finally block. Reads use the Name and Value child elements and the
 * element's own attributes. Writes queue edits on the entity's shared XMLModifier while holding
 * that modifier's lock, so edits to different properties of one entity are serialized.
 */
package dravedor.erp.framework.vtd;

import com.ximpleware.AutoPilot;
import com.ximpleware.NavException;
import com.ximpleware.PilotException;
import com.ximpleware.VTDException;
import com.ximpleware.VTDNav;
import com.ximpleware.XMLModifier;

import dravedor.erp.framework.exception.ERPException;

import java.io.IOException;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Holds only the owning node and the token index of the Property element, not a parsed copy, so
 * every call reads the live shared document.
 */
public class NodeProperty {
    
	/**
	 * These attribute names are written on the Property element itself, not on its Name or Value
	 * children.
	 */
	public final static String ATTRIBUTE_INNERID = "innerid";
	public final static String ATTRIBUTE_REFENTITYID = "refentityid";
	public final static String ATTRIBUTE_REFINNERID = "refinnerid";

	/**
	 * Gives access to the entity that owns the shared navigator and modifier.
	 */
	private GOTNode node;
	/**
	 * The VTD token index passed to VTDNav.recoverNode; the constructor does not check it, so a
	 * wrong index only shows up on the first navigation.
	 */
	private int index;

	/**
	 * 初始化Property
	 * @param node 所属GOTNode
	 * @param propertyIndex Property所在node的索引
	 * @throws NavException
	 */
	public NodeProperty(GOTNode node, int propertyIndex) 
			throws NavException {

		this.node = node;
		this.index = propertyIndex;
	}

	/**
	 * 属性名
	 * @return 属性名
	 * @throws NavException
	 */
	public String getName() throws NavException {
	    
		// The acquire call and the release in finally are always paired, so the nav is released
		// even when navigation throws.
		try {
			VTDNav entityNav = this.node.getEntity().acquireEntityNav();
			
			this.recoverNode();
			
			// After recoverNode the cursor is on the Property element, so this moves it into the
			// first Name child; a Property with no Name child raises an ERPException.
			if (!VTDUtils.toFirstChildElement(entityNav, "Name")) {
				throw new ERPException("解析Proper失败!");
			}
			
			return entityNav.toString(entityNav.getText());
		} finally {
		    this.node.getEntity().releaseEntityNav();
		}
	}

	/**
	 * 属性值
	 * @return 属性值
	 * @throws NavException
	 */
	public String getValue() throws NavException {
	    
		try {
			VTDNav entityNav = node.getEntity().acquireEntityNav();
			
			// The cursor must be reset first, because the shared nav may have been moved by any
			// earlier call on this or another property.
			this.recoverNode();
			
			if (!VTDUtils.toFirstChildElement(entityNav, "Value")) {
				// Building this message calls getName and node.dumpFragment, which move the cursor
				// again; that does no harm here because the method is about to throw.
				throw new ERPException(String.format("解析实体【%s %s】节点【%s】Property【%s】失败：%s",
				        node.getEntity().getId(), node.getEntity().getName(),
				        node.getId(), this.getName(),
				        node.dumpFragment()));
			}
			
			String value = null;
			int valueIndex = entityNav.getText();
			// An empty element such as <Value/> has no text token, so getText returns -1 and the
			// method returns null instead of an empty string.
			if (valueIndex != -1) {
				value = entityNav.toString(valueIndex);
			}
			
			return value;
		} finally {
		    node.getEntity().releaseEntityNav();
		}
	}

	/**
	 * 设置Property值
	 * @param value
	 * @throws VTDException 
	 * @throws IOException 
	 */
	public synchronized void setValue(String value) throws VTDException, IOException {
	    
	    try {
	        VTDNav entityNav = this.node.getEntity().acquireEntityNav();
	        XMLModifier modifier = this.node.getEntity().getModifier();
	        
	        // Locking the modifier shared by the whole entity, and not only this object, keeps the
	        // recoverNode, lookup and edit steps from interleaving with other properties' setters.
	        synchronized (modifier) {
	            this.recoverNode();
	            
	            // Only &, < and > are escaped here, unlike the attribute setters, which use
	            // escapeXml10; blank input skips escaping because it only leads to removal or no
	            // change.
	            if (StringUtils.isNotBlank(value)) {
	                value = VTDUtils.escapeChar(value);
	            }
	            
	            if (!VTDUtils.toFirstChildElement(entityNav, "Value")) {
	                throw new ERPException("Property结构错误，缺少Value节点");
	            }
	            
	            int textIndex = entityNav.getText();
	            // Three cases: existing text with a non-blank value is replaced, existing text
	            // with a blank value (null, empty or whitespace) is removed, and no text with a
	            // non-blank value is inserted after the Value start tag.
	            if (textIndex != -1) {
	                if (StringUtils.isNotBlank(value)) {
	                    modifier.updateToken(textIndex, value);
	                } else {
	                    modifier.removeToken(textIndex);
	                }
	            } else {
	                if (StringUtils.isNotBlank(value)) {
	                    // The cursor is on the Value element at this point, so insertAfterHead
	                    // puts the text right after <Value>.
	                    modifier.insertAfterHead(value);
	                }
	            }
	        }
	    } finally {
	        this.node.getEntity().releaseEntityNav();
	    }
	}
	
	public GOTNode getGOTNode() {
	    return this.node;
	}
	
	/**
	 * 获取innerId编号属性
	 * @return innerId
	 * @throws NavException
	 */
	public String getInnerId() throws NavException {
	    
		try {
			VTDNav entityNav = this.node.getEntity().acquireEntityNav();
			this.recoverNode();
			return VTDUtils.getAttributeValue(entityNav, ATTRIBUTE_INNERID);
		} finally {
		    this.node.getEntity().releaseEntityNav();
		}
	}

	/**
	 * 设置innerId
	 * @param innerId innerId编号
	 */
	public synchronized void setInnerId(String innerId) throws VTDException, IOException  {
	    
		try {
			VTDNav entityNav = this.node.getEntity().acquireEntityNav();
			XMLModifier modifier = this.node.getEntity().getModifier();

			synchronized (modifier) {
			    
				this.recoverNode();
				
				// Same update, remove or insert rule as setValue, applied to one attribute; a
				// blank innerId with no existing attribute changes nothing.
				if (entityNav.hasAttr(ATTRIBUTE_INNERID)){
					
					if (StringUtils.isNotBlank(innerId)) {
						// getAttrVal gives the value token, so updateToken replaces only the
						// quoted value and keeps the attribute name.
						modifier.updateToken(entityNav.getAttrVal(ATTRIBUTE_INNERID), StringEscapeUtils.escapeXml10(innerId));
					} else {
						// removeAttribute needs the name token, not the value token, so an
						// AutoPilot is used to find the index of the attribute's name.
						AutoPilot pilot = new AutoPilot(entityNav);
						pilot.selectAttr(ATTRIBUTE_INNERID);
						
						int attrNameIndex = pilot.iterateAttr();
						modifier.removeAttribute(attrNameIndex);
					}
				} else {
					if (StringUtils.isNotBlank(innerId)) {
						// The spaces before and after separate the new attribute from the element
						// name and from any attribute that follows.
						modifier.insertAttribute(String.format(" %s=\"%s\" ", ATTRIBUTE_INNERID, StringEscapeUtils.escapeXml10(innerId)));
					}
				}
			}
		} finally {
		    this.node.getEntity().releaseEntityNav();
		}
	}

	/**
	 * 获取引用实体id值
	 * @return 引用实体id值
	 */
	public String getRefEntityId() {
	    
		// Unlike the other getters, this one turns NavException into an unchecked ERPException, so
		// callers need no throws clause.
		try {
			VTDNav entityNav = this.node.getEntity().acquireEntityNav();
			this.recoverNode();
			return VTDUtils.getAttributeValue(entityNav, ATTRIBUTE_REFENTITYID);
		} catch (NavException e) {
			throw new ERPException("获取Property refentityid属性值错误", e);
		} finally {
		    this.node.getEntity().releaseEntityNav();
		}
	}

	/**
	 * 设置引用实体id
	 * @param entityId 引用实体id值
	 * @throws VTDException 
	 * @throws IOException 
	 */
	public synchronized void setRefEntityId(String entityId) throws VTDException, IOException {
	    
		try {
			VTDNav entityNav = this.node.getEntity().acquireEntityNav();
			XMLModifier modifier = this.node.getEntity().getModifier();

			synchronized (modifier) {
			    
				this.recoverNode();

				if (entityNav.hasAttr(ATTRIBUTE_REFENTITYID)) {
					
					if (StringUtils.isNotBlank(entityId)) {
						modifier.updateToken(entityNav.getAttrVal(ATTRIBUTE_REFENTITYID), StringEscapeUtils.escapeXml10(entityId));
					} else {
						AutoPilot pilot = new AutoPilot(entityNav);
						pilot.selectAttr(ATTRIBUTE_REFENTITYID);
						
						int attrNameIndex = pilot.iterateAttr();
						modifier.removeAttribute(attrNameIndex);
					}
				} else {
					if (StringUtils.isNotBlank(entityId)) {
						modifier.insertAttribute(String.format(" %s=\"%s\" ", ATTRIBUTE_REFENTITYID, StringEscapeUtils.escapeXml10(entityId)));
					}
				}
			}
		} finally {
		    this.node.getEntity().releaseEntityNav();
		}
	}
	
	/**
	 * 获取引用innerId值
	 * @return 引用innerId值
	 * @throws NavException
	 */
	public String getRefInnerId() throws NavException {
	    
		try {
			VTDNav entityNav = this.node.getEntity().acquireEntityNav();
			this.recoverNode();
			return VTDUtils.getAttributeValue(entityNav, ATTRIBUTE_REFINNERID);
		} finally {
		    this.node.getEntity().releaseEntityNav();
		}
	}

	/**
	 * 设置引用innerId值
	 * @param innerId 引用innerId值
	 * @throws VTDException 
	 * @throws IOException 
	 */
	public synchronized void setRefInnerId(String innerId) throws VTDException, IOException {
	    
		try {
			VTDNav entityNav = this.node.getEntity().acquireEntityNav();
			XMLModifier modifier = this.node.getEntity().getModifier();

			synchronized (modifier) {
			    
				this.recoverNode();

				if (entityNav.hasAttr(ATTRIBUTE_REFINNERID)) {
					
					if (StringUtils.isNotBlank(innerId)) {
						modifier.updateToken(entityNav.getAttrVal(ATTRIBUTE_REFINNERID), StringEscapeUtils.escapeXml10(innerId));
					} else {
						AutoPilot pilot = new AutoPilot(entityNav);
						pilot.selectAttr(ATTRIBUTE_REFINNERID);
						
						int attrNameIndex = pilot.iterateAttr();
						modifier.removeAttribute(attrNameIndex);
					}
				} else {
					if (StringUtils.isNotBlank(innerId)) {
						modifier.insertAttribute(String.format(" %s=\"%s\" ", ATTRIBUTE_REFINNERID, StringEscapeUtils.escapeXml10(innerId)));
					}
				}
			}
		} finally {
		    this.node.getEntity().releaseEntityNav();
		}
	}
	
	/**
	 * 设置Property属性
	 * @param innerId innerid
	 * @param refEntityId refEntityId
	 * @param refInnerId refInnerId
	 * @throws VTDException 
	 * @throws IOException 
	 */
	public synchronized void setAttribute(String innerId, String refEntityId, String refInnerId) throws VTDException, IOException {
	    
		try {
			VTDNav entityNav = this.node.getEntity().acquireEntityNav();
			XMLModifier modifier = this.node.getEntity().getModifier();

			synchronized (modifier) {
			    
				this.recoverNode();
				
				//已有的更新或删除，缺少的合并为一次插入（同一位置只能插入一次）
				String[][] attributes = {{ATTRIBUTE_INNERID, innerId}, {ATTRIBUTE_REFENTITYID, refEntityId}, {ATTRIBUTE_REFINNERID, refInnerId}};
				StringBuilder insertions = new StringBuilder();
				// Example: innerid absent with "a", refentityid present with "x", refinnerid
				// absent with null gives an update of refentityid to "x" and one insertion of
				// innerid="a", while refinnerid is skipped.
				for (String[] attribute : attributes) {
					if (entityNav.hasAttr(attribute[0])) {
						if (StringUtils.isNotBlank(attribute[1])) {
							modifier.updateToken(entityNav.getAttrVal(attribute[0]), StringEscapeUtils.escapeXml10(attribute[1]));
						} else {
							AutoPilot pilot = new AutoPilot(entityNav);
							pilot.selectAttr(attribute[0]);
							
							int attrNameIndex = pilot.iterateAttr();
							modifier.removeAttribute(attrNameIndex);
						}
					} else if (StringUtils.isNotBlank(attribute[1])) {
						insertions.append(String.format(" %s=\"%s\" ", attribute[0], StringEscapeUtils.escapeXml10(attribute[1])));
					}
				}
				// All new attributes go in as one insertAttribute call, because the modifier
				// accepts only one insertion at the same place.
				if (insertions.length() > 0) {
					modifier.insertAttribute(insertions.toString());
				}
			}
		} finally {
		    this.node.getEntity().releaseEntityNav();
		}
	}
	
	/**
	 * Property节点是否含有属性
	 * @param name 属性名
	 * @return 是否有属性
	 * @throws NavException
	 */
	public boolean hasAttribute(String name) throws NavException {
	    
		try {
			VTDNav entityNav = this.node.getEntity().acquireEntityNav();
			this.recoverNode();
			return VTDUtils.hasAttribute(entityNav, name);
		} finally {
		    this.node.getEntity().releaseEntityNav();
		}
	}

	/**
	 * 获取Property属性值
	 * @param name 属性名
	 * @return 属性值
	 * @throws NavException
	 */
	public String getAttributeValue(String name) throws NavException {
	    
		try {
			VTDNav entityNav = this.node.getEntity().acquireEntityNav();
			this.recoverNode();
			return VTDUtils.getAttributeValue(entityNav, name);
		} finally {
		    this.node.getEntity().releaseEntityNav();
		}
	}
	
	/**
	 * 获取Property属性值
	 * @param name 属性名
	 * @param defaultValue 默认值
	 * @return 属性值，不存在时返回默认值
	 * @throws NavException
	 */
	public String getAttributeValue(String name, String defaultValue) throws NavException {
	    
		try {
			VTDNav entityNav = this.node.getEntity().acquireEntityNav();
			this.recoverNode();
			// The default is used only when the attribute is absent; an attribute that is present
			// but empty returns an empty string.
			String value = VTDUtils.getAttributeValue(entityNav, name);
			
			return value == null ? defaultValue : value;
		} finally {
		    this.node.getEntity().releaseEntityNav();
		}
	}

	/**
	 * 设置属性值
	 * @param name 名称
	 * @param value 值
	 * @throws VTDException 
	 * @throws IOException 
	 */
	public void setAttributeValue(String name, String value) throws VTDException, IOException {
	    
		try {
			VTDNav entityNav = this.node.getEntity().acquireEntityNav();
			XMLModifier modifier = this.node.getEntity().getModifier();
			// Here the cursor is reset before the modifier lock is taken, so the move and the edit
			// are not covered by the same lock.
			this.recoverNode();

			synchronized (modifier) {
			    
				if (VTDUtils.hasAttribute(entityNav, name)) {
					
					if (StringUtils.isNotBlank(value)) {
						modifier.updateToken(entityNav.getAttrVal(name), StringEscapeUtils.escapeXml10(value));
					} else {
						AutoPilot pilot = new AutoPilot(entityNav);
						pilot.selectAttr(name);
						
						int attrNameIndex = pilot.iterateAttr();
						modifier.removeAttribute(attrNameIndex);
					}
				} else {
					if (StringUtils.isNotBlank(value)) {
						// The name is put into the markup as given, while the value goes through
						// escapeXml10.
						modifier.insertAttribute(String.format(" %s=\"%s\"", name, StringEscapeUtils.escapeXml10(value)));
					}
				}
			}
		} finally {
		    this.node.getEntity().releaseEntityNav();
		}
	}
	
	/**
	 * 获取Property属性Map
	 * @return 属性名称属性值Map
	 * @throws PilotException
	 * @throws NavException
	 */
	public Map<String, String> getAttributes() throws PilotException, NavException {
	    
		try {
			VTDNav entityNav = this.node.getEntity().acquireEntityNav();
			this.recoverNode();
			// Attributes come back in document order through a LinkedHashMap, read from the
			// element the cursor was just moved to.
			return VTDUtils.getAttributes(entityNav);
		} finally {
		    this.node.getEntity().releaseEntityNav();
		}
	}
	
	/**
	 * 恢复到Property所在节点位置
	 * @throws NavException
	 */
	protected void recoverNode() throws NavException {
	    
	    // Acquires and releases the nav on its own, so it can be called alone or inside a caller
	    // that already holds the nav.
	    try {
	        VTDNav entityNav = this.node.getEntity().acquireEntityNav();
	        // Moves the nav's cursor to the element at the stored token index; every other method
	        // relies on this step before reading or editing.
	        entityNav.recoverNode(this.index);
	    } finally {
	        this.node.getEntity().releaseEntityNav();
	    }
	}
	
	/**
	 * 导出Property字符串片段
	 * @return XML片段
	 */
	public String dumpFragment() {
	    
		try {
			VTDNav entityNav = this.node.getEntity().acquireEntityNav();
			this.recoverNode();
			return VTDUtils.dumpFragment(entityNav);
		} catch (IOException | NavException e) {
			// Both IOException and NavException are rethrown as an unchecked ERPException, so
			// toString can use this method without a throws clause.
			throw new ERPException("GOTNode获取XML段失败!");
		} finally {
		    this.node.getEntity().releaseEntityNav();
		}
	}
	
	@Override
	public String toString() {
		// Printing this object moves the shared navigator's cursor, since it dumps the live
		// fragment.
		return this.dumpFragment();
	}
	
}
