package iaik.security.ssl;

import java.io.IOException;
import java.net.Socket;

/**
 * Stand-in for the SSL socket of the IAIK SSL library (iaik.security.ssl), which no registry
 * here serves. Only the members NetURLConnection calls are declared so far; the [ssl] work
 * completes this stand-in on the JDK's JSSE.
 */
public abstract class SSLSocket extends Socket {

	public abstract void setAutoHandshake(boolean auto);

	public abstract void startHandshake() throws IOException;
}
