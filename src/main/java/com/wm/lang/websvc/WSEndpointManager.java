package com.wm.lang.websvc;

import com.wm.util.Config;

import java.net.UnknownHostException;
import java.util.Hashtable;

/**
 * The process-wide table of web service endpoint aliases. The alias
 * "default" stands for this server: the local host name and the port of
 * the "watt.server.port" setting (5555 when unset), read when it is asked for.
 */
public class WSEndpointManager {

	public static final String DEFAULT_ALIAS = "default";

	private static final WSEndpointManager _current = new WSEndpointManager();

	private final Hashtable<String, WSEndpoint> _endpoints = new Hashtable<String, WSEndpoint>();

	private WSEndpointManager() {
	}

	public static WSEndpointManager current() {
		return _current;
	}

	/**
	 * Registers an alias, replacing an earlier one of the same name.
	 */
	public void setEndpoint(WSEndpoint endpoint) {
		_endpoints.put(endpoint.getAlias(), endpoint);
	}

	/**
	 * @return the endpoint of the alias, or null when none is registered
	 */
	public WSEndpoint getEndpoint(String alias) {
		if (alias == null)
			return null;
		WSEndpoint wse = _endpoints.get(alias);
		if (wse == null && DEFAULT_ALIAS.equals(alias)) {
			String host = "localhost";
			try {
				host = Config.getLocalHost().getHostName();
			} catch (UnknownHostException ex) {
			}
			wse = new WSEndpoint(alias, host, Config.getProperty("5555", "watt.server.port"));
		}
		return wse;
	}
}
