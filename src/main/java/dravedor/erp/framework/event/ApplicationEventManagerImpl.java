/*
 * Delivers application events to registered listeners, routing each one by the event class its
 * listener declares. When a listener is added, resolveEventType searches its class hierarchy for
 * the ApplicationListener type argument and stores that class beside the listener; publishing
 * calls only listeners whose stored class accepts the event. Listeners without a resolvable
 * argument are stored with ApplicationEvent, get every event, and a ClassCastException from them
 * that names the event's class is swallowed.
 */
package dravedor.erp.framework.event;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 应用事件管理器：事件只发给类型参数接受该事件的监听器；
 * 解析不出类型参数的（如lambda）以事件能否转换为准
 * 
 */
public class ApplicationEventManagerImpl implements ApplicationEventManager {
	/**
	 * Copy-on-write, so a listener added during publishing does not disturb the running loop and
	 * is seen from the next publish.
	 */
	private List<ListenerEntry> listeners = new CopyOnWriteArrayList<ListenerEntry>();

	@Override
	public void addApplicationListener(ApplicationListener<?> listener) {
		listeners.add(new ListenerEntry(listener, resolveEventType(listener.getClass())));
	}

	@Override
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void publishApplicationEvent(ApplicationEvent event) {
		for (ListenerEntry entry : listeners) {
			if (entry.eventType.isInstance(event)) {
				try {
					((ApplicationListener) entry.listener).onApplicationEvent(event);
				} catch (ClassCastException e) {
					// 解析不出类型参数的监听器（如lambda）转换不了该事件：不接收此事件
					String message = String.valueOf(e.getMessage());
					// Rethrown unless the listener's type fell back to ApplicationEvent and the
					// message starts with the event's class name or its "class X" form; a cast
					// failure in a typed listener, or one about another class, still propagates.
					if (entry.eventType != ApplicationEvent.class || !(message.startsWith(event.getClass().getName())
							|| message.startsWith(event.getClass().toString()))) {
						throw e;
					}
				}
			}
		}
	}

	/**
	 * 解析监听器接受的事件类型
	 */
	private static Class<?> resolveEventType(Class<?> listenerClass) {
		// Walks superclasses up to Object; for an interface getSuperclass is null, so only its own
		// declared interfaces are checked.
		for (Class<?> cls = listenerClass; cls != null && cls != Object.class; cls = cls.getSuperclass()) {
			for (Type type : cls.getGenericInterfaces()) {
				if (type instanceof ParameterizedType
						&& ((ParameterizedType) type).getRawType() == ApplicationListener.class) {
					Type argument = ((ParameterizedType) type).getActualTypeArguments()[0];
					if (argument instanceof Class) {
						return (Class<?>) argument;
					}
					// A generic event type such as Foo<Bar> maps to raw Foo; a type variable
					// matches neither branch and falls through to the default.
					if (argument instanceof ParameterizedType) {
						return (Class<?>) ((ParameterizedType) argument).getRawType();
					}
				}
				// 继承ApplicationListener的接口：取该接口的类型参数
				if (type instanceof Class && ApplicationListener.class.isAssignableFrom((Class<?>) type)) {
					// A sub-interface that leaves the argument unresolved returns
					// ApplicationEvent, and the search then continues with the next interface.
					Class<?> eventType = resolveEventType((Class<?>) type);
					if (eventType != ApplicationEvent.class) {
						return eventType;
					}
				}
			}
		}
		return ApplicationEvent.class;
	}

	private static class ListenerEntry {
		private ApplicationListener<?> listener;
		private Class<?> eventType;

		ListenerEntry(ApplicationListener<?> listener, Class<?> eventType) {
			this.listener = listener;
			this.eventType = eventType;
		}
	}
}
