package dravedor.erp.framework.data;

import dravedor.erp.framework.event.ApplicationEvent;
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
		ApplicationEventHelper.addApplicationListener(new ApplicationListener() {
			public void handle(DataAreaCreatedEvent event) {
				listener.onDataAreaCreated(event.getDataArea());
			}

			@Override
			public void onApplicationEvent(ApplicationEvent event) {
				this.handle((DataAreaCreatedEvent) event);
			}
		});
		// Activated
		ApplicationEventHelper.addApplicationListener(new ApplicationListener() {
			@Override
			public void onApplicationEvent(ApplicationEvent event) {
				this.handle((DataAreaActivatedEvent) event);
			}

			public void handle(DataAreaActivatedEvent event) {
				listener.onDataAreaActivated(event.getDataArea());
			}
		});
		// Disabled
		ApplicationEventHelper.addApplicationListener(new ApplicationListener() {

			@Override
			public void onApplicationEvent(ApplicationEvent event) {
				this.handle((DataAreaDisabledEvent) event);
			}

			public void handle(DataAreaDisabledEvent event) {
				listener.onDataAreaDisabled(event.getDataArea());
			}
		});
		// Initialized
		ApplicationEventHelper.addApplicationListener(new ApplicationListener() {
			@Override
			public void onApplicationEvent(ApplicationEvent event) {
				this.handle((DataAreaIntializedEvent) event);
			}

			public void handle(DataAreaIntializedEvent event) {
				listener.onDataAreaIntialized(event.getDataArea());
			}
		});
	}
}
