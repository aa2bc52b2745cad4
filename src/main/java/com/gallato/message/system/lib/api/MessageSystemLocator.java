/*
 * Lazily finds one client socket factory and one server socket factory through the Java
 * ServiceLoader and caches each in a static field for later calls. Both getters are synchronized,
 * so concurrent first calls load only once. When no provider is registered, load throws an Error
 * and the field stays null, so a later call tries again.
 */
package com.gallato.message.system.lib.api;

import com.gallato.message.system.lib.api.client.IClientSocketFactory;
import com.gallato.message.system.lib.api.server.IServerSocketFactory;

import java.util.Iterator;
import java.util.ServiceLoader;

public class MessageSystemLocator {

	private static IClientSocketFactory clientSocketFactory;
	private static IServerSocketFactory serverSocketFactory;

	public static synchronized IClientSocketFactory getClientSocketFactory() {
		if (clientSocketFactory == null) {
			clientSocketFactory = load(IClientSocketFactory.class);
		}
		return clientSocketFactory;
	}

	public static synchronized IServerSocketFactory getServerSocketFactory() {
		if (serverSocketFactory == null) {
			serverSocketFactory = load(IServerSocketFactory.class);
		}
		return serverSocketFactory;
	}

	/**
	 * The first factory registered as a service is used.
	 */
	private static <T> T load(Class<T> type) {
		Iterator<T> it = ServiceLoader.load(type).iterator();
		if (it.hasNext()) {
			return it.next();
		}
		throw new Error("No " + type.getSimpleName() + " registered");
	}

}
