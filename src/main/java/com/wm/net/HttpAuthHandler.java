package com.wm.net;

/**
 * Answers an HTTP authentication challenge (a WWW-Authenticate or Proxy-Authenticate value) of
 * the schemes it knows with the value of the Authorization field.
 */
public interface HttpAuthHandler {

	/**
	 * Checked before getHttpAuth: true when the challenge's scheme is one this handler answers.
	 */
	boolean canProcess(String challenge);

	/** The Authorization value, or null when it has none to give. */
	String getHttpAuth(String challenge);

	/** True when the scheme needs the connection kept open between the rounds. */
	boolean needKeepAlive();

	void tearDown();
}
