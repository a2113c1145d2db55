package com.wm.lang.websvc;

/**
 * A web service endpoint alias: the name under which a binder finds the
 * host and port that its soap:address advertises.
 */
public class WSEndpoint {

	private TransportInfo _transportInfo;

	/**
	 * The port stays a string as given, so no number check is made here; host and port are kept as
	 * passed.
	 */
	public WSEndpoint(String host, String port) {
		_transportInfo = new TransportInfo(host, port);
	}

	public TransportInfo getTransportInfo() {
		return _transportInfo;
	}

	/**
	 * Where the endpoint listens.
	 */
	public static class TransportInfo {

		private String _host;
		private String _port;

		public TransportInfo(String host, String port) {
			_host = host;
			_port = port;
		}

		public String getHost() {
			return _host;
		}

		public String getPort() {
			return _port;
		}
	}
}
