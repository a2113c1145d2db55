package com.wm.net;

/**
 * Set on a connection to answer its authentication challenges in place of the auth handlers.
 */
public interface HttpAuthListener {

	/** The Authorization value for the challenge, or null to give up. */
	String getHttpAuth(String challenge);
}
