/*
 * Keeps per-data-area instances of the managed types listed by DataAreaObjectContainer. On
 * creation and activation it instantiates each mapped implementation class and registers it under
 * its base type, keyed by the area name. On disable it removes those registrations.
 */
package dravedor.erp.framework.data;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;

import java.util.Iterator;
import java.util.Map;

/**
 * 账套组件,作用是为托管给组件管理的类型在新增账套时注册相关的对象
 * 
 */
public class DataAreaListenerForManagedTypesImpl implements DataAreaListener {
	/**
	 * 当有新的账套创建时，需要从DataAreaObjectContainer中获取哪些接口要在新账套中进行实例化并注册。并完成对象的实例化和注册
	 * 
	 */
	@Override
	public void onDataAreaCreated(String dataArea) {
		try {
			Map managedTypes = DataAreaObjectContainer.getManagedTypes();
			for (Iterator itr = managedTypes.keySet().iterator(); itr.hasNext();) {
				Class baseType = (Class) itr.next();
				Class implType = (Class) managedTypes.get(baseType);
				// newInstance needs an accessible no-argument constructor. Any failure stops the
				// loop and is wrapped in an ERPException, while instances registered earlier in
				// the loop remain.
				ObjectContainer.registerInstance(baseType, dataArea, implType.newInstance());
			}
		} catch (Exception e) {
			throw new ERPException("为新增的账套注册进行多账套化管理的托管对象时出现错误！", e);
		}
	}

	@Override
	public void onDataAreaActivated(String dataArea) {
		try {
			Map managedTypes = DataAreaObjectContainer.getManagedTypes();
			for (Iterator itr = managedTypes.keySet().iterator(); itr.hasNext();) {
				Class baseType = (Class) itr.next();
				Class implType = (Class) managedTypes.get(baseType);
				// Activation builds fresh instances again rather than reusing any created when the
				// area was created.
				ObjectContainer.registerInstance(baseType, dataArea, implType.newInstance());
			}
		} catch (Exception e) {
			throw new ERPException("为新增的账套注册进行多账套化管理的托管对象时出现错误！", e);
		}
	}

	@Override
	public void onDataAreaDisabled(String dataArea) {
		try {
			Map managedTypes = DataAreaObjectContainer.getManagedTypes();
			for (Iterator itr = managedTypes.keySet().iterator(); itr.hasNext();) {
				Class baseType = (Class) itr.next();
				// Removal goes by base type and area name only, so the implementation map values
				// are not consulted here.
				ObjectContainer.removeInstance(baseType, dataArea);
			}
		} catch (Exception e) {
			throw new ERPException("为禁用的账套注销进行多账套化管理的托管对象时出现错误！", e);
		}
	}

	@Override
	public void onDataAreaIntialized(String dataArea) {
	}

}
