/*
 * Adapts a DataAreaListener to the application event system. For each listener it registers four
 * anonymous ApplicationListeners, one per data area event type. Each forwards the event's data
 * area name to the matching callback.
 */
package dravedor.erp.framework.data;

import dravedor.erp.framework.event.ApplicationEventHelper;
import dravedor.erp.framework.event.ApplicationListener;
import dravedor.erp.framework.event.DataAreaActivatedEvent;
import dravedor.erp.framework.event.DataAreaCreatedEvent;
import dravedor.erp.framework.event.DataAreaDisabledEvent;
import dravedor.erp.framework.event.DataAreaIntializedEvent;

@Deprecated
public class DataAreaListenerManagerImpl implements DataAreaListenerManager {
	@Override
	public synchronized void addListener(final DataAreaListener listener) {
		// Created
		ApplicationEventHelper.addApplicationListener(new ApplicationListener<DataAreaCreatedEvent>() {
			@Override
			public void onApplicationEvent(DataAreaCreatedEvent event) {
				// Only the data area name is passed on; the callback never sees the event object
				// itself.
				listener.onDataAreaCreated(event.getDataArea());
			}
		});
		// Activated
		ApplicationEventHelper.addApplicationListener(new ApplicationListener<DataAreaActivatedEvent>() {
			@Override
			public void onApplicationEvent(DataAreaActivatedEvent event) {
				listener.onDataAreaActivated(event.getDataArea());
			}
		});
		// Disabled
		ApplicationEventHelper.addApplicationListener(new ApplicationListener<DataAreaDisabledEvent>() {
			@Override
			public void onApplicationEvent(DataAreaDisabledEvent event) {
				listener.onDataAreaDisabled(event.getDataArea());
			}
		});
		// Initialized
		ApplicationEventHelper.addApplicationListener(new ApplicationListener<DataAreaIntializedEvent>() {
			@Override
			public void onApplicationEvent(DataAreaIntializedEvent event) {
				listener.onDataAreaIntialized(event.getDataArea());
			}
		});
	}
}
