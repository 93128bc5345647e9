package dravedor.erp.framework.vtd;

import com.ximpleware.AutoPilot;
import com.ximpleware.NavException;
import com.ximpleware.PilotException;
import com.ximpleware.VTDException;
import com.ximpleware.VTDGen;
import com.ximpleware.VTDNav;
import com.ximpleware.XPathEvalException;
import com.ximpleware.XPathParseException;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * VTD-XML工具类
 *
 */
public abstract class VTDUtils {

	/**
	 * 解析XML
	 * @param xmlPath XML文档路径
	 * @return VTDNav对象
	 * @throws IOException
	 * @throws VTDException
	 */
	public static VTDNav parseXML(Path xmlPath) throws IOException, VTDException {
		
		// Both a null path and a missing file end in FileNotFoundException. The whole file is read
		// into memory.
		if (xmlPath == null || Files.notExists(xmlPath)) {
			throw new FileNotFoundException(String.format("%s文件未找到！", xmlPath));
		}
		
		byte[] docBytes = Files.readAllBytes(xmlPath);
	
		return VTDUtils.parseXML(docBytes);
	}
	
	/**
	 * 解析XML
	 * @param xml XML文档数据数组
	 * @return VTDNav对象
	 * @throws IOException
	 * @throws VTDException
	 */
	public static VTDNav parseXML(byte[] xml) throws IOException, VTDException {
	    
		VTDGen gen = new VTDGen();
		gen.setDoc(xml);

		// false means namespace-unaware parsing, so names are matched with their prefixes exactly
		// as written.
		gen.parse(false);
		return gen.getNav();
	}
	
	/**
	 * 获得当前节点名称
	 * @param nav VTDNav对象
	 * @return 节点名称
	 * @throws NavException 
	 */
	public static String getName(VTDNav nav) throws NavException {
		// For a cursor on an element this is the element's name token.
		return nav.toString(nav.getCurrentIndex());
	}
	
	/**
	 * 节点是否有属性
	 * @param nav VTDNav对象
	 * @param attributeName 名称
	 * @return 是否有属性
	 * @throws NavException
	 */
	public static boolean hasAttribute(VTDNav nav, String attributeName) throws NavException {

		return nav.hasAttr(attributeName);
	}
	
	/**
	 * 获取节点属性值
	 * @param nav VTDNav对象
	 * @param attributeName 属性名称
	 * @return 属性值
	 * @throws NavException
	 */
	public static String getAttributeValue(VTDNav nav, String attributeName) throws NavException {

		String value = null;
		// -1 means the attribute is absent, and that is reported as null.
		int valueIndex = nav.getAttrVal(attributeName);
		if (valueIndex != -1) {
			value = nav.toString(valueIndex);
		}
		
		return value;
	}
	
	/**
	 * 获取节点属性名称属性值
	 * @param nav VTDNav对象
	 * @return 节点属性名称属性值Map
	 * @throws PilotException 
	 * @throws NavException
	 */
	public static Map<String, String> getAttributes(VTDNav nav) throws PilotException, NavException {

	    // LinkedHashMap keeps attributes in document order. A null value marks a name whose value
	    // was not found.
	    Map<String, String> attributes = new LinkedHashMap<>();
        AutoPilot pilot = new AutoPilot(nav);
        pilot.selectAttr("*");
        
        int index = -1;
        while((index = pilot.iterateAttr()) != -1) {
            String attrName = nav.toString(index);
            int valueIndex = nav.getAttrVal(attrName);
            if (valueIndex != -1) {
                attributes.put(attrName, nav.toString(valueIndex));
            } else {
                attributes.put(attrName, null);
            }
        }
        
        pilot.resetXPath();
        
        return attributes;
	}
	
	/**
	 * 到Root元素
	 * @param nav VTDNav对象
	 * @throws NavException
	 */
	public static boolean toRootElement(VTDNav nav) throws NavException {
		return VTDUtils.navigateElement(nav, null, VTDNav.ROOT);
	}
	
	/**
	 * 到父节点
	 * @param nav VTDNav对象
	 * @return 是否到达父节点
	 * @throws NavException
	 */
	public static boolean toParent(VTDNav nav) throws NavException {
        // At the root no move is made and false is returned.
        if(nav.getRootIndex() != nav.getCurrentIndex()) {
            return VTDUtils.navigateElement(nav, null, VTDNav.P);
        }
        
        return false;
	}

	/**
	 * 到第一个子节点
	 * @param nav VTDNav对象
	 * @throws NavException
	 * @return 是否到达子节点
	 */
	public static boolean toFirstChildElement(VTDNav nav) throws NavException {
		return VTDUtils.toFirstChildElement(nav, null);
	}
	
	/**
	 * 到第一个子节点
	 * @param nav VTDNav
	 * @param elementName 节点名
	 * @return 是否到达子节点
	 * @throws NavException
	 */
	public static boolean toFirstChildElement(VTDNav nav, String elementName) throws NavException {
		return VTDUtils.navigateElement(nav, elementName, VTDNav.FC);
	}

	/**
	 * 到前一个兄弟节点
	 * @param nav VTDNav对象
	 * @return 是否到达兄弟节点
	 * @throws NavException
	 */
	public static boolean toPrevSiblingElement(VTDNav nav) throws NavException {
		return VTDUtils.toPrevSiblingElement(nav, null);
	}
	
	/**
	 * 到前一个兄弟节点
	 * @param nav VTDNav对象
	 * @param elementName 节点名
	 * @return 是否到达兄弟节点
	 * @throws NavException
	 */
	public static boolean toPrevSiblingElement(VTDNav nav, String elementName) throws NavException {
		return VTDUtils.navigateElement(nav, elementName, VTDNav.PS);
	}	

	/**
	 * 到后一个兄弟节点
	 * @param nav VTDNav对象
	 * @return 是否到达兄弟节点
	 * @throws NavException
	 */
	public static boolean toNextSiblingElement(VTDNav nav) throws NavException {
		return VTDUtils.toNextSiblingElement(nav, null);
	}
	
	/**
	 * 到后一个兄弟节点
	 * @param nav VTDNav对象
	 * @param elementName 节点名
	 * @return 是否到达兄弟节点
	 * @throws NavException
	 */
	public static boolean toNextSiblingElement(VTDNav nav, String elementName) throws NavException {
		return VTDUtils.navigateElement(nav, elementName, VTDNav.NS);
	}	

	
	/**
	 * 到节点
	 * @param nav VTDNav
	 * @param elementName 节点名称
	 * @param direction 方向
	 * @return 是否到达节点
	 * @throws NavException
	 */
	private static boolean navigateElement(VTDNav nav, String elementName, int direction) throws NavException {
		
		boolean to = false;
		// The lock keeps concurrent moves on the same nav from interleaving. A blank name matches
		// any element. When the result is false, the cursor stays where it was.
		synchronized (nav) {
			if (StringUtils.isBlank(elementName)) {
				to = nav.toElement(direction);
			} else {
				to = nav.toElement(direction, elementName);
			}
		}
		
		return to;
	}

	/**
	 * 到XPath节点
	 * @param nav VTDNav对象
	 * @param xpath XPath到达路径
	 * @throws XPathParseException
	 * @throws XPathEvalException
	 * @throws NavException
	 */
	public static boolean toXPathElement(VTDNav nav, String xpath) 
			throws XPathParseException, XPathEvalException, NavException {

		boolean to = false; 
		
		// Only the first match counts. On success the cursor is left on that node.
		synchronized (nav) {
			AutoPilot pilot = new AutoPilot(nav);
			pilot.selectXPath(xpath);
			
			int index = pilot.evalXPath();
			pilot.resetXPath();
			
			to = index != -1;
		}
		
		return to;
	}

	/**
	 * 导出VTD节点标准字符串
	 * @param nav
	 * @return VTD节点XML字符串
	 * @throws IOException
	 */
	public static String asXML(VTDNav nav) throws IOException {
	    
		try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
	        nav.dumpXML(out);
	        
			out.flush();
			
			// Bytes are decoded as UTF-8 whatever encoding the document declares.
			return out.toString("UTF-8");
	    }
	}
	
	/**
	 * 导出当前节点XML片段
	 * @param nav VTDNav对象
	 * @return XML片段字符串
	 * @throws NavException
	 * @throws IOException
	 */
	public static String dumpFragment(VTDNav nav) throws NavException, IOException {

		// Dumps the current element with its tags and content, decoded as UTF-8.
		try(ByteArrayOutputStream bos = new ByteArrayOutputStream()) { 
			nav.dumpFragment(bos); 
			return bos.toString("utf-8");
		} 		
	}
	
	/**
	 * XML特殊字符转义
	 * 转义 & < >
	 * @param content 字符串内容
	 * @return 转义后的字符串内容
	 */
	public static String escapeChar(String content) {
		// & must be replaced first, otherwise the & in &lt; would be escaped again. Example:
		// "a<b&c" becomes "a&lt;b&amp;c". Quotes are left alone, so this fits element text, not
		// attribute values. A null content throws.
		return content.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
	
}
