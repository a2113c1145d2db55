package com.wm.lang.websvc;

import com.wm.util.Config;

import java.net.UnknownHostException;

/**
 * The web service endpoint aliases that binders look up for their
 * soap:address. The alias "default" stands for this server: the local host
 * name and the port of the "watt.server.port" setting (5555 when unset),
 * read when it is asked for.
 */
public class WSEndpointManager {

	public static final String DEFAULT_ALIAS = "default";

	private static final WSEndpointManager _current = new WSEndpointManager();

	private WSEndpointManager() {
	}

	public static WSEndpointManager current() {
		return _current;
	}

	/**
	 * @return the endpoint of the alias, or null when no endpoint has that alias
	 */
	public WSEndpoint getEndpoint(String alias) {
		// Only the default alias is known: any other alias, null included, yields null.
		if (!DEFAULT_ALIAS.equals(alias))
			return null;
		// Kept when the local host name cannot be resolved, so the lookup still returns an
		// endpoint.
		String host = "localhost";
		try {
			host = Config.getLocalHost().getHostName();
		} catch (UnknownHostException ex) {
		}
		// Built anew on each call, so a changed port setting applies to the next lookup.
		return new WSEndpoint(host, Config.getProperty("5555", "watt.server.port"));
	}
}
