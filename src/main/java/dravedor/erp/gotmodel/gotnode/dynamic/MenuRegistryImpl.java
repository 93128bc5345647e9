/*
 * In-memory MenuRegistry that groups definitions by menu ID in a concurrent map of copy-on-write
 * lists.
 */
package dravedor.erp.gotmodel.gotnode.dynamic;

import dravedor.erp.gotmodel.gotnode.dynamic.menu.MenuNodeDefinition;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class MenuRegistryImpl implements MenuRegistry {
	private Map<String, List<MenuNodeDefinition>> definitions = new ConcurrentHashMap<>();

	@Override
	public void register(MenuNodeDefinition menuNodeDefinition) {
		Objects.requireNonNull(menuNodeDefinition, "MenuNodeDefinition不允许为空");
		// computeIfAbsent creates one list per menu ID, even when registrations run at the same
		// time. Appending keeps registration order, and duplicate definitions are kept. A null
		// menu ID fails because ConcurrentHashMap rejects null keys.
		definitions.computeIfAbsent(menuNodeDefinition.getMenuId(), menuId -> new CopyOnWriteArrayList<>()).add(menuNodeDefinition);
	}

	@Override
	public List<MenuNodeDefinition> getMenuNodeDefinitions(String menuId) {
		List<MenuNodeDefinition> menuNodeDefinitions = definitions.get(menuId);
		if (menuNodeDefinitions == null) {
			return new ArrayList<>();
		}
		// Returns a copy, so callers may change it, and later registrations do not appear in it.
		return new ArrayList<>(menuNodeDefinitions);
	}

}
