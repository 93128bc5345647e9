/*
 * Singleton holding a random id for this server start and a flag marking that startup has
 * finished.
 */
package dravedor.erp.framework.core;

import java.util.UUID;

/**
 * 服务器运行状态：本次启动的编号及是否已完成启动
 *
 */
public final class ServerStat {

	private static final ServerStat stat = new ServerStat();

	private final String serverStatId = UUID.randomUUID().toString();

	/**
	 * Volatile, so a value set by the startup thread is seen by request threads without locking.
	 */
	private volatile boolean started = false;

	private ServerStat() {
	}

	public static ServerStat getStat() {
		return stat;
	}

	/**
	 * 本次启动的编号
	 */
	public String getServerStatId() {
		return serverStatId;
	}

	/**
	 * 是否已完成启动
	 */
	public boolean isStarted() {
		return started;
	}

	/**
	 * Package-private: only code in the core package can mark startup done.
	 */
	void setStarted(boolean started) {
		this.started = started;
	}
}
