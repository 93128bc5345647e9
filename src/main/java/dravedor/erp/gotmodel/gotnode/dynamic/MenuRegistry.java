/*
 * Contract for collecting menu node definitions at run time and returning the ones registered for
 * a given menu ID.
 */
package dravedor.erp.gotmodel.gotnode.dynamic;

import dravedor.erp.gotmodel.gotnode.dynamic.menu.MenuNodeDefinition;

import java.util.List;

/**
 * 运行时动态注入的菜单节点定义的注册表
 */
public interface MenuRegistry {

	void register(MenuNodeDefinition menuNodeDefinition);

	/**
	 * 获取某个Menu中注册的菜单节点定义，按注册顺序
	 */
	List<MenuNodeDefinition> getMenuNodeDefinitions(String menuId);

}
