/*
 * Holds the process-wide HTTP, HTTPS and FTP proxy settings in static fields and moves them
 * between Config properties, an admin pipeline (Values) and a PasswordManager that keeps the proxy
 * passwords under fixed handles. load() reads Config and converts the stored passwords with
 * oldDecode. refreshFromPipeline() checks and applies edits from a pipeline, and
 * addSettingsToPipeline() writes the current values back with the passwords masked. save() pushes
 * the fields to Config and to the password manager. Until setPasswordManager() has run, every
 * store, retrieve or remove of a password only logs, and save() returns without writing anything.
 */
package com.wm.util;

import com.wm.passman.PasswordManager;
import com.wm.passman.PasswordManagerException;
import com.wm.util.security.WmSecureString;

import java.util.StringTokenizer;

public class ProxySettings {
	
	// fields
	private static String _httpHost;
	/**
	 * Ports are kept as text. The refresh methods check that a port parses as an int before taking
	 * it, while load() and setProxy() store whatever they are given.
	 */
	private static String _httpPort;
	private static String _httpUser;
	/**
	 * Password fields cache the clear value. Null means unset or not yet fetched, and the getters
	 * then ask the password manager for it.
	 */
	private static WmSecureString _httpPass;
	private static String _secureHttpHost;
	private static String _secureHttpPort;
	private static String _secureHttpUser;
	private static WmSecureString _secureHttpPass;
	private static String _ftpHost;
	private static String _ftpPort;
	private static String _ftpUser;
	private static WmSecureString _ftpPass;
	private static String _ftpType;
	/**
	 * Kept in JVM form, with entries joined and ended by '|', e.g. "a.com|b.com|". save() turns it
	 * back into commas for the watt.net key.
	 */
	private static String _jvmProxySkipList;
	// key of the comma separated list of hosts that bypass the proxy
	private static final String PROXY_SKIP_LIST =
						"watt.net." + "proxySkipList";
	// formatting prefix for pipeline and config keys
	private static final String 
	NET_PROP_PREFIX				= "watt.net.",
	JVM_HTTP_PROP_PREFIX 		= "http.",
	JVM_HTTPS_PROP_PREFIX 		= "https.",
	HTTP_HOST_PROP_SUFFIX		= "proxyHost",
	HTTP_PORT_PROP_SUFFIX		= "proxyPort",
	HTTP_USER_PROP_SUFFIX		= "proxyUser",
	HTTP_PASS_PROP_SUFFIX		= "proxyPass",
	HTTP_PROXY_SKIP_SUFFIX 		= "nonProxyHosts",
	SECURE_HOST_PROP_SUFFIX		= "secureProxyHost",
	SECURE_PORT_PROP_SUFFIX		= "secureProxyPort",
	SECURE_USER_PROP_SUFFIX		= "secureProxyUser",
	SECURE_PASS_PROP_SUFFIX		= "secureProxyPass",
	FTP_HOST_PROP_SUFFIX		= "ftpProxyHost",
	FTP_PORT_PROP_SUFFIX		= "ftpProxyPort",
	FTP_USER_PROP_SUFFIX		= "ftpProxyUser",
	FTP_PASS_PROP_SUFFIX		= "ftpProxyPass",
	FTP_TYPE_PROP_SUFFIX		= "ftpProxyType";
	
	// properties names used in the pipeline, config, and the JVM
	public static final String
	HTTP_HOST_PROP_KEY 		= NET_PROP_PREFIX + HTTP_HOST_PROP_SUFFIX,
	HTTP_PORT_PROP_KEY 		= NET_PROP_PREFIX + HTTP_PORT_PROP_SUFFIX,
	HTTP_USER_PROP_KEY 		= NET_PROP_PREFIX + HTTP_USER_PROP_SUFFIX,
	HTTP_PASS_PROP_KEY 		= NET_PROP_PREFIX + HTTP_PASS_PROP_SUFFIX,
	
	SECURE_HOST_PROP_KEY	= NET_PROP_PREFIX + SECURE_HOST_PROP_SUFFIX,
	SECURE_PORT_PROP_KEY	= NET_PROP_PREFIX + SECURE_PORT_PROP_SUFFIX,
	SECURE_USER_PROP_KEY	= NET_PROP_PREFIX + SECURE_USER_PROP_SUFFIX,
	SECURE_PASS_PROP_KEY	= NET_PROP_PREFIX + SECURE_PASS_PROP_SUFFIX,
	
	JVM_HTTP_HOST_PROP_KEY	= JVM_HTTP_PROP_PREFIX + HTTP_HOST_PROP_SUFFIX,
	JVM_HTTP_PORT_PROP_KEY	= JVM_HTTP_PROP_PREFIX + HTTP_PORT_PROP_SUFFIX,
	JVM_HTTP_SKIP_PROP_KEY	= JVM_HTTP_PROP_PREFIX + HTTP_PROXY_SKIP_SUFFIX,
	JVM_SECURE_HOST_PROP_KEY	= JVM_HTTPS_PROP_PREFIX + HTTP_HOST_PROP_SUFFIX,
	JVM_SECURE_PORT_PROP_KEY	= JVM_HTTPS_PROP_PREFIX + HTTP_PORT_PROP_SUFFIX,
	
	FTP_HOST_PROP_KEY		= NET_PROP_PREFIX + FTP_HOST_PROP_SUFFIX,
	FTP_PORT_PROP_KEY		= NET_PROP_PREFIX + FTP_PORT_PROP_SUFFIX,
	FTP_USER_PROP_KEY		= NET_PROP_PREFIX + FTP_USER_PROP_SUFFIX,
	FTP_PASS_PROP_KEY		= NET_PROP_PREFIX + FTP_PASS_PROP_SUFFIX,
	FTP_TYPE_PROP_KEY		= NET_PROP_PREFIX + FTP_TYPE_PROP_SUFFIX;
	
	// password manager handles for the proxy passwords
	private static final String 
	PASS_HANDLE_PREFIX 	= "wm.is.admin.proxy.",
	HTTP_HANDLE_SUFFIX 	= "http",
	SECURE_HANDLE_SUFFIX	= "secureHttp",
	FTP_HANDLE_SUFFIX	= "ftp",
	
	HTTP_PASS_HANDLE		= PASS_HANDLE_PREFIX + HTTP_HANDLE_SUFFIX,
	SECURE_PASS_HANDLE	= PASS_HANDLE_PREFIX + SECURE_HANDLE_SUFFIX,
	FTP_PASS_HANDLE		= PASS_HANDLE_PREFIX + FTP_HANDLE_SUFFIX;
	
	// password manager holding the proxy passwords
	private static PasswordManager gPassMan = null;
	
	// pipeline passwords should look like this instead of the real thing
	private static final String PIPELINE_PASSWORD_MASK = "********";
	
	
	/**
	 * Installs the manager, then reads each stored password back through the setters, which trim
	 * it and re-store it only if it changed. Failures are logged and not thrown, so installing the
	 * manager still succeeds.
	 */
	public static void setPasswordManager(PasswordManager inMgr) {
		gPassMan = inMgr;
		try {
			refreshPasswords();
		} catch (PasswordManagerException pme) {
			logExceptionMessage("ProxySettings.setPasswordManager()", pme);
		}
	}
	
	/**
	 * Reads every proxy key from Config into the fields. Each password key is converted with
	 * oldDecode and then overwritten in Config with the resulting WmSecureString, or null. The
	 * password manager is not consulted here.
	 */
	public static void load() {
		_httpHost = Config.getProperty(HTTP_HOST_PROP_KEY);
		_httpPort = Config.getProperty(HTTP_PORT_PROP_KEY);
		_httpUser = Config.getProperty(HTTP_USER_PROP_KEY);
		
		String rawPass	= oldDecode(Config.getProperty(HTTP_PASS_PROP_KEY));
		if(rawPass == null) {
			_httpPass = null;
		} else {
			_httpPass = new WmSecureString(rawPass);
		}
		
		Config.setProperty(HTTP_PASS_PROP_KEY, _httpPass);
		
		_secureHttpHost = Config.getProperty(SECURE_HOST_PROP_KEY);
		_secureHttpPort = Config.getProperty(SECURE_PORT_PROP_KEY);
		_secureHttpUser = Config.getProperty(SECURE_USER_PROP_KEY);
		
		rawPass	= oldDecode(Config.getProperty(SECURE_PASS_PROP_KEY));
		if(rawPass == null) {
			_secureHttpPass = null;
		} else {
			_secureHttpPass = new WmSecureString(rawPass);
		}
		
		Config.setProperty(SECURE_PASS_PROP_KEY, _secureHttpPass);

		_ftpHost = Config.getProperty(FTP_HOST_PROP_KEY);
		_ftpPort = Config.getProperty(FTP_PORT_PROP_KEY);
		_ftpUser = Config.getProperty(FTP_USER_PROP_KEY);
		_ftpType = Config.getProperty(FTP_TYPE_PROP_KEY);
		// The skip list is converted from commas to the '|' form on load, so the field is always
		// in JVM form.
		_jvmProxySkipList = formatJVMProxySkipList(
				Config.getProperty(PROXY_SKIP_LIST));
		
		rawPass	= oldDecode(Config.getProperty(FTP_PASS_PROP_KEY));
		if(rawPass == null) {
			_ftpPass = null;
		} else {
			_ftpPass = new WmSecureString(rawPass);
		}
		
		Config.setProperty(FTP_PASS_PROP_KEY, _ftpPass);
	}

	
	/**
	 * Returns at once when no password manager is set, so no Config key is written before then.
	 * Only the HTTP host, port, user, password and skip list are normalised first: blank strings
	 * and empty passwords become null. The secure and FTP values are written as they stand.
	 */
	public static void save() {
		
		if (gPassMan == null) {
			return;
		}

		//save out vals to config and clear null and ""
		if (_httpHost != null && _httpHost.trim().length() > 0) {
			_httpHost = _httpHost;
		} else {
			_httpHost = null;
		}
		if (_httpPort != null && _httpPort.trim().length() > 0) {
			_httpPort = _httpPort;
		} else {
			_httpPort = null;
		}
		
		// A length of 1 is treated as empty, because a skip list of only whitespace formats to
		// "|", e.g. formatJVMProxySkipList(" ") returns "|".
		if (_jvmProxySkipList != null && _jvmProxySkipList.trim().length() > 1) {
			_jvmProxySkipList = _jvmProxySkipList;
		} else {
			_jvmProxySkipList = null;
		}
		
		if (_httpUser != null && _httpUser.trim().length() > 0) {
			_httpUser = _httpUser;
		} else {
			_httpUser = null;
		}
	
		if (_httpPass != null && _httpPass.length() > 0) {
			_httpPass = _httpPass;
		} else {
			_httpPass = null;
		}
	
		// set properties into Config
		Config.setProperty(HTTP_HOST_PROP_KEY, _httpHost);
		// Each host and port is written to both the watt.net key and the JVM http. or https. key,
		// so the JVM proxy properties track the same values.
		Config.setProperty(JVM_HTTP_HOST_PROP_KEY, _httpHost);
		Config.setProperty(HTTP_PORT_PROP_KEY, _httpPort);
		Config.setProperty(JVM_HTTP_PORT_PROP_KEY, _httpPort);
		Config.setProperty(JVM_HTTP_SKIP_PROP_KEY, _jvmProxySkipList);
		// The watt.net key keeps the comma form. For example, "a.com|b.com|" splits on '|' into
		// a.com and b.com (String.split drops the trailing empty string) and is joined as
		// "a.com,b.com".
		Config.setProperty(PROXY_SKIP_LIST, _jvmProxySkipList == null ? null
				: String.join(",", _jvmProxySkipList.split("\\|")));
		Config.setProperty(HTTP_USER_PROP_KEY, _httpUser);
		// save out password using gPassMan
		storeOrRemovePassword(ProxySettings.HTTP_PASS_HANDLE, _httpPass);
		// The password goes to the manager first and then to Config. A null password removes the
		// handle from the manager.
		Config.setProperty(HTTP_PASS_PROP_KEY, _httpPass);

		Config.setProperty(SECURE_HOST_PROP_KEY, _secureHttpHost);
		Config.setProperty(JVM_SECURE_HOST_PROP_KEY, _secureHttpHost);
		Config.setProperty(SECURE_PORT_PROP_KEY, _secureHttpPort);
		Config.setProperty(JVM_SECURE_PORT_PROP_KEY, _secureHttpPort);
		Config.setProperty(SECURE_USER_PROP_KEY, _secureHttpUser);
		// save out password using gPassMan
		storeOrRemovePassword(ProxySettings.SECURE_PASS_HANDLE, _secureHttpPass);
		// Same order as for HTTP: the manager is updated before Config.
		Config.setProperty(SECURE_PASS_PROP_KEY, _secureHttpPass);
	
		Config.setProperty(FTP_HOST_PROP_KEY, _ftpHost);
		Config.setProperty(FTP_PORT_PROP_KEY, _ftpPort);
		Config.setProperty(FTP_USER_PROP_KEY, _ftpUser);
		Config.setProperty(FTP_TYPE_PROP_KEY, _ftpType);
		// save out password using gPassMan
		storeOrRemovePassword(ProxySettings.FTP_PASS_HANDLE, _ftpPass);

	}
	
	
	/**
	 * Routes null to removal and anything else to storage. Manager exceptions are logged here, so
	 * save() goes on with the remaining protocols.
	 */
	private static void storeOrRemovePassword(String inHandle,
											  WmSecureString inPass) {
		try {
			if (inPass == null) {
				removePassword(inHandle);
			} else {
				storePassword(inHandle, inPass);
			}
		} catch (PasswordManagerException pme) {
			logExceptionMessage("ProxySettings.storeOrRemovePassword(" + inHandle + ")", pme);
		}
	}
	
	/**
	 * Null passes through as null. Any other value is set on a Password object and read back with
	 * getClearPasswd.
	 */
	private static String oldDecode(String inPass){		
		if (inPass == null) {
			return null;
		}
		Password pw = new Password("");
		pw.setPasswd(inPass);
		return pw.getClearPasswd();
	}

	public static String getHttpProxyHost() {
		return _httpHost;
	}

	public static String getHttpProxyPort() {
		// Falls back to "80" when no port has been set.
		return getHttpProxyPort("80");
	}
	
	public static String getHttpProxyPort(String inDefault) {
		// The default is used only when the field is null. An empty string set directly would be
		// returned as it is.
		return (_httpPort == null) ? inDefault : _httpPort;
	}	

	public static String getHttpProxyHostAndPort() {
		// With no host set, string concatenation renders the null host as "null", giving
		// "null:80".
		return _httpHost + ":" + getHttpProxyPort();
	}

	public static String getHttpProxyUser() {
		return _httpUser;
	}

	public static WmSecureString getHttpProxyPass() {
		// Fetches lazily and caches the result, so a password held only in the manager is picked
		// up on first use. With no manager the field stays null.
		if (_httpPass == null) {
			_httpPass = retrievePassword(HTTP_PASS_HANDLE);
		}
		return _httpPass;
	}

	/**
	 * A null or blank value clears the field and removes the handle. Anything else is stored
	 * trimmed, e.g. " secret " becomes "secret". The field is updated before the manager call, so
	 * if the manager throws, the field keeps the new value.
	 */
	private static void setHttpProxyPass(String inPass) 
						throws PasswordManagerException {
		if (inPass == null || inPass.trim().length() == 0) {
			_httpPass = null;
			removePassword(HTTP_PASS_HANDLE);
		} else {
			_httpPass = new WmSecureString(inPass.trim());
			storePassword(HTTP_PASS_HANDLE, _httpPass);
		}
	}

	public static String getSecureHttpProxyHost() {
 		return _secureHttpHost;
    }
                                
	public static String getSecureHttpProxyPort() {
		// Defaults to "80" in the same way as the plain HTTP port.
		return getSecureHttpProxyPort("80");
	}
	
	public static String getSecureHttpProxyPort(String inDefault) {
		return (_secureHttpPort == null) ? inDefault : _secureHttpPort;
	}

	public static String getHttpSecureProxyHostAndPort() {
		return _secureHttpHost + ":" + getSecureHttpProxyPort();
    }

	public static String getSecureHttpProxyUser() {
 		return _secureHttpUser;
	}
                                
	public static WmSecureString getSecureHttpProxyPass() {
		// Same lazy fetch and cache from the password manager as the HTTP password.
		if (_secureHttpPass == null) {
			_secureHttpPass = retrievePassword(SECURE_PASS_HANDLE);
		}
		return _secureHttpPass;
	}
	
	/**
	 * Same rules as setHttpProxyPass, under the secure handle.
	 */
	private static void setSecureHttpProxyPass(String inPass) 
						throws PasswordManagerException {
		if (inPass == null || inPass.trim().length() == 0) {
			_secureHttpPass = null;
			removePassword(SECURE_PASS_HANDLE);
		} else {
			_secureHttpPass = new WmSecureString(inPass.trim());
			storePassword(SECURE_PASS_HANDLE, _secureHttpPass);
		}
	}

	public static String getFtpProxyHost() {
 		return _ftpHost;
    }
                                
	public static String getFtpProxyPort() {
		return getFtpProxyPort("80");
	}
	
	public static String getFtpProxyPort(String inDefault) {
		return (_ftpPort == null) ? inDefault : _ftpPort;
	}	

	public static String getFtpProxyHostAndPort() {
		return _ftpHost + ":" + getFtpProxyPort();
    }

	public static String getFtpProxyUser() {
 		return _ftpUser;
	}
                                
	public static WmSecureString getFtpProxyPass() {
		// Same lazy fetch and cache as the HTTP password, under the FTP handle.
		if (_ftpPass == null) {
			_ftpPass = retrievePassword(FTP_PASS_HANDLE);
		}
		return _ftpPass;
	}

	/**
	 * Same rules as setHttpProxyPass, under the FTP handle.
	 */
	private static void setFtpProxyPass(String inPass) 
						throws PasswordManagerException {
		if (inPass == null || inPass.trim().length() == 0) {
			_ftpPass = null;
			removePassword(FTP_PASS_HANDLE);
		} else {
			_ftpPass = new WmSecureString(inPass.trim());
			storePassword(FTP_PASS_HANDLE, _ftpPass);
		}
	}
	
	public static String getFtpProxyType() {
		return _ftpType;
	}
	
	/**
	 * A null pipeline is ignored. Each protocol is written on its own, and each call also syncs
	 * Config.
	 */
	public static void addSettingsToPipeline(Values inPipe) {
		if (inPipe != null) {
			addHttpSettingsToPipeline(inPipe);
			addSecureHttpSettingsToPipeline(inPipe);
			addFtpSettingsToPipeline(inPipe);
		}
	}
	
	/**
	 * A blank host means that proxy is off. Every HTTP key, including the JVM ones, is then
	 * removed from the pipeline or nulled in Config, so the JVM is not left with the previous
	 * proxy. Otherwise the pipeline and Config get the same values, except the password.
	 */
	private static void addHttpSettingsToPipeline(Values inPipe) {
		String host = getHttpProxyHost();
		if (host == null || host.trim().length() <= 0) {
			inPipe.remove(HTTP_HOST_PROP_KEY);
			Config.setProperty(HTTP_HOST_PROP_KEY, null);
			Config.setProperty(JVM_HTTP_HOST_PROP_KEY, null);
			inPipe.remove(HTTP_PORT_PROP_KEY);
			Config.setProperty(HTTP_PORT_PROP_KEY, null);
			Config.setProperty(JVM_HTTP_PORT_PROP_KEY, null);
			inPipe.remove(HTTP_USER_PROP_KEY);
			Config.setProperty(HTTP_USER_PROP_KEY, null);
			inPipe.remove(HTTP_PASS_PROP_KEY);
			Config.setProperty(HTTP_PASS_PROP_KEY, null);
			// The skip-list key is put as null in the pipeline rather than removed like the other
			// keys.
			inPipe.put(JVM_HTTP_SKIP_PROP_KEY, null);
			Config.setProperty(JVM_HTTP_SKIP_PROP_KEY, null);
			return;
		}
		inPipe.put(HTTP_HOST_PROP_KEY, host);
		Config.setProperty(HTTP_HOST_PROP_KEY, host);
		Config.setProperty(JVM_HTTP_HOST_PROP_KEY, host);
		inPipe.put(HTTP_PORT_PROP_KEY, getHttpProxyPort());
		Config.setProperty(HTTP_PORT_PROP_KEY, getHttpProxyPort());
		Config.setProperty(JVM_HTTP_PORT_PROP_KEY,
				getHttpProxyPort());
		inPipe.put(HTTP_USER_PROP_KEY, getHttpProxyUser());
		Config.setProperty(HTTP_USER_PROP_KEY, getHttpProxyUser());
		// The pipeline only ever sees the mask. refreshHttp treats a returned mask as "unchanged",
		// so the stored password survives a round trip. Config gets the real password from the
		// getter.
		inPipe.put(HTTP_PASS_PROP_KEY, PIPELINE_PASSWORD_MASK);
		Config.setProperty(HTTP_PASS_PROP_KEY, getHttpProxyPass());
		inPipe.put(JVM_HTTP_SKIP_PROP_KEY, _jvmProxySkipList);
		Config.setProperty(JVM_HTTP_SKIP_PROP_KEY,
				_jvmProxySkipList);
		return;
	}
	
	/**
	 * Mirrors the HTTP version for the https keys, without a skip-list key.
	 */
	private static void addSecureHttpSettingsToPipeline(Values inPipe) {
		String host = getSecureHttpProxyHost();
		if (host == null || host.trim().length() <= 0) {
			inPipe.remove(SECURE_HOST_PROP_KEY);
			Config.setProperty(SECURE_HOST_PROP_KEY, null);
			Config.setProperty(JVM_SECURE_HOST_PROP_KEY, null);
			inPipe.remove(SECURE_PORT_PROP_KEY);
			Config.setProperty(SECURE_PORT_PROP_KEY, null);
			Config.setProperty(JVM_SECURE_PORT_PROP_KEY, null);
			inPipe.remove(SECURE_USER_PROP_KEY);
			Config.setProperty(SECURE_USER_PROP_KEY, null);
			inPipe.remove(SECURE_PASS_PROP_KEY);
			Config.setProperty(SECURE_PASS_PROP_KEY, null);
			return;
		}
		inPipe.put(SECURE_HOST_PROP_KEY, host);
		Config.setProperty(SECURE_HOST_PROP_KEY, host);
		Config.setProperty(JVM_SECURE_HOST_PROP_KEY, host);
		inPipe.put(SECURE_PORT_PROP_KEY, getSecureHttpProxyPort());
		Config.setProperty(SECURE_PORT_PROP_KEY,
				getSecureHttpProxyPort());
		Config.setProperty(JVM_SECURE_PORT_PROP_KEY,
				getSecureHttpProxyPort());
		inPipe.put(SECURE_USER_PROP_KEY, getSecureHttpProxyUser());
		Config.setProperty(SECURE_USER_PROP_KEY, 
				getSecureHttpProxyUser());
		// Only the mask goes to the pipeline, while Config gets the real password, as for HTTP.
		inPipe.put(SECURE_PASS_PROP_KEY, PIPELINE_PASSWORD_MASK);
		Config.setProperty(SECURE_PASS_PROP_KEY, getSecureHttpProxyPass());
		return;
	}
	
	/**
	 * Mirrors the HTTP version, but has no JVM keys and also carries the FTP type.
	 */
	private static void addFtpSettingsToPipeline(Values inPipe) {
		String host = getFtpProxyHost();
		if (host == null || host.trim().length() <= 0) {
			inPipe.remove(FTP_HOST_PROP_KEY);
			Config.setProperty(FTP_HOST_PROP_KEY, null);
			inPipe.remove(FTP_PORT_PROP_KEY);
			Config.setProperty(FTP_PORT_PROP_KEY, null);
			inPipe.remove(FTP_USER_PROP_KEY);
			Config.setProperty(FTP_USER_PROP_KEY, null);
			inPipe.remove(FTP_PASS_PROP_KEY);
			Config.setProperty(FTP_PASS_PROP_KEY,	null);
			inPipe.remove(FTP_TYPE_PROP_KEY);
			Config.setProperty(FTP_TYPE_PROP_KEY,	null);
			return;
		}
		inPipe.put(FTP_HOST_PROP_KEY, host);
		Config.setProperty(FTP_HOST_PROP_KEY, host);
		inPipe.put(FTP_PORT_PROP_KEY, getFtpProxyPort());
		Config.setProperty(FTP_PORT_PROP_KEY,
				getFtpProxyPort());
		inPipe.put(FTP_USER_PROP_KEY, getFtpProxyUser());
		Config.setProperty(FTP_USER_PROP_KEY,
				getFtpProxyUser());
		inPipe.put(FTP_PASS_PROP_KEY, PIPELINE_PASSWORD_MASK);
		Config.setProperty(FTP_PASS_PROP_KEY,
				getFtpProxyPass());
		inPipe.put(FTP_TYPE_PROP_KEY, getFtpProxyType());
		Config.setProperty(FTP_TYPE_PROP_KEY,	getFtpProxyType());
		return;
	}
	
	/**
	 * Format the values of a comma separated list into the format used by
	 * <code>http.nonProxyHosts</code> JVM property.  For example:<br>
	 * foo.bar.example, baz.example, *.example.com<br>
	 * becomes<br>
	 * foo.bar.example|baz.example|*.example.com|
	 * @param proxySkipList	A comma separated string of address to not 
	 * 						route through a proxy
	 * @return				a '|' terminated list to be used with the JVM 
	 * 						property <code>http.nonProxyHosts</code>,
	 * 						or null if proxySkipList is null
	 */
	public static String formatJVMProxySkipList(String proxySkipList) {
		if (proxySkipList == null) {
			return null;
		}
		StringBuffer jvmSkipList = new StringBuffer();
		// StringTokenizer skips empty fields, so "a,,b" gives "a|b|" and an empty string gives "".
		// A token of only spaces still adds an empty entry.
		StringTokenizer st = new StringTokenizer(proxySkipList, ",");
		while (st.hasMoreTokens()) {
			jvmSkipList.append(st.nextToken().trim()).append("|");
		}
		return jvmSkipList.toString();
	}

	/**
	 * Only protocols whose host key is present are touched, and a host that is present but blank
	 * clears that protocol. The skip list is updated first, so the pipeline rewrite inside
	 * refreshHttp already carries the new list. A bad port throws and leaves the later protocols
	 * unrefreshed.
	 */
	public static void refreshFromPipeline(Values inPipe) 
						throws PasswordManagerException {
		if (inPipe != null) {
			if (inPipe.containsKey(PROXY_SKIP_LIST)) {
				_jvmProxySkipList = formatJVMProxySkipList(
						getPipelineString(inPipe, PROXY_SKIP_LIST));
			}
			if (inPipe.containsKey(HTTP_HOST_PROP_KEY)) {
				refreshHttp(inPipe);
			}
			if (inPipe.containsKey(SECURE_HOST_PROP_KEY)) {
				refreshSecureHttp(inPipe);
			}
			if (inPipe.containsKey(FTP_HOST_PROP_KEY)) {
				refreshFtp(inPipe);
			}
		}
	}

	/**
	 * A blank host clears the fields and the stored password, then rewrites the pipeline and
	 * Config through the "off" branch. Otherwise the port must parse as an int: a missing port
	 * (null) or "80a" fails, while "8080" passes. On failure the pipeline and Config are rewritten
	 * from the unchanged fields before the throw, so the previous values show again.
	 */
	private static void refreshHttp(Values inPipe) 
						throws PasswordManagerException {
		String tempHost = getPipelineString(inPipe, HTTP_HOST_PROP_KEY);
		if (tempHost == null) {
			_httpHost = null;
			_httpPort = null;
			_httpUser = null;
			setHttpProxyPass(null);
			addHttpSettingsToPipeline(inPipe);
		} else {
			String tempPort = getPipelineString(inPipe, HTTP_PORT_PROP_KEY);
			try {
				Integer.parseInt(tempPort);
			} catch (NumberFormatException nfe) {
				addHttpSettingsToPipeline(inPipe);
				String bundle = "com.wm.resources.B2BCoreMsgBundle";
				throw new PasswordManagerException("62.36", bundle, 
										new String[] { tempPort, "http" },
										"invalid http port: " + tempPort);
			}
			_httpHost = tempHost;
			_httpPort = tempPort;
			_httpUser = getPipelineString(inPipe, HTTP_USER_PROP_KEY);
			String pipePass = getPipelineString(inPipe, HTTP_PASS_PROP_KEY);
			// Any pipeline password other than the mask replaces the stored one. A missing or
			// blank value reads as null and removes it.
			if (! PIPELINE_PASSWORD_MASK.equals(pipePass)) {
				setHttpProxyPass(pipePass);
			}
		}
	}

	/**
	 * Same steps as refreshHttp, using the secure keys and "https" in the error.
	 */
	private static void refreshSecureHttp(Values inPipe) 
						throws PasswordManagerException {
		String tempHost = getPipelineString(inPipe, SECURE_HOST_PROP_KEY);
		if (tempHost == null) {
			_secureHttpHost = null;
			_secureHttpPort = null;
			_secureHttpUser = null;
			setSecureHttpProxyPass(null);
			addSecureHttpSettingsToPipeline(inPipe);
		} else {
			String tempPort = getPipelineString(inPipe, SECURE_PORT_PROP_KEY);
			try {
				Integer.parseInt(tempPort);
			} catch (NumberFormatException nfe) {
				addSecureHttpSettingsToPipeline(inPipe);
				String bundle = "com.wm.resources.B2BCoreMsgBundle";
				throw new PasswordManagerException("62.36", bundle, 
										new String[] { tempPort, "https" },
										"invalid https port: " + tempPort);
			}
			_secureHttpHost = tempHost;
			_secureHttpPort = tempPort;
			_secureHttpUser = getPipelineString(inPipe, SECURE_USER_PROP_KEY);
			String pipePass = getPipelineString(inPipe, SECURE_PASS_PROP_KEY);
			if (! PIPELINE_PASSWORD_MASK.equals(pipePass)) {
				setSecureHttpProxyPass(pipePass);
			}
		}
	}
	
	/**
	 * Same steps as refreshHttp, using the FTP keys. The FTP type is also cleared or taken from
	 * the pipeline.
	 */
	private static void refreshFtp(Values inPipe) 
						throws PasswordManagerException {
		String tempHost = getPipelineString(inPipe, FTP_HOST_PROP_KEY);
		if (tempHost == null) {
			_ftpHost = null;
			_ftpPort = null;
			_ftpUser = null;
			setFtpProxyPass(null);
			_ftpType = null;
			addFtpSettingsToPipeline(inPipe);
		} else {
			String tempPort = getPipelineString(inPipe, FTP_PORT_PROP_KEY);
			try {
				Integer.parseInt(tempPort);
			} catch (NumberFormatException nfe) {
				addFtpSettingsToPipeline(inPipe);
				String bundle = "com.wm.resources.B2BCoreMsgBundle";
				throw new PasswordManagerException("62.36", bundle, 
										new String[] { tempPort, "ftp" },
										"invalid ftp port: " + tempPort);
			}
			_ftpHost = tempHost;
			_ftpPort = tempPort;
			_ftpUser = getPipelineString(inPipe, FTP_USER_PROP_KEY);
			_ftpType = getPipelineString(inPipe, FTP_TYPE_PROP_KEY);
			String pipePass = getPipelineString(inPipe, FTP_PASS_PROP_KEY);
			if (! PIPELINE_PASSWORD_MASK.equals(pipePass)) {
				setFtpProxyPass(pipePass);
			}
		}
	}
	
	/**
	 * Returns the trimmed value, e.g. "  host " gives "host". Returns null when the key is absent
	 * or the value is null or only whitespace. The value is cast to String.
	 */
	private static String getPipelineString(Values inPipe, String inKey)	{
		String returnStr = null;
		if (inPipe.containsKey(inKey)) {
			String temp = (String) inPipe.get(inKey);
			returnStr = (temp == null || temp.trim().length() <= 0) 
				? null
				: temp.trim();
		}
		return returnStr;
	}

	/**
	 * Splits "host:port" at the first colon. When the port is missing or follows a trailing colon
	 * it defaults to "80", e.g. "proxy:" gives host "proxy" and port "80". Null or empty input
	 * clears both.
	 */
	public static void setProxy(String inProxy) {
  		if (inProxy != null && inProxy.length() != 0) {
  			_httpHost = extractHost(inProxy);
  			_httpPort = extractPort(inProxy, "80");
  		} else {
  			_httpHost = null;
  			_httpPort = null;
  		}
  	}
 
	public static void setSecureProxy(String inProxy) {
  		if (inProxy != null && inProxy.length() != 0) {
  			_secureHttpHost = extractHost(inProxy);
  			_secureHttpPort = extractPort(inProxy, "80");
  		} else {
  			_secureHttpHost = null;
  			_secureHttpPort = null;
  		}
  	}
 
	/**
	 * The user is stored as given. The password goes through setHttpProxyPass, so "" removes it.
	 * Manager errors are logged.
	 */
	public static void setProxyAuth(String user, String password) {
    	_httpUser = user;
		try {
			setHttpProxyPass(password);
		} catch (PasswordManagerException pme) {
			logExceptionMessage("ProxySettings.setProxyAuth()", pme);
		}
    }

	/**
	 * Returns the text before the first colon, or the whole string when there is none. Null or
	 * empty input gives null.
	 */
	public static String extractHost(String hostport) {
    	if (hostport != null && hostport.length() != 0) {
    		int pos = hostport.indexOf(':');
    		if (pos < 0) {
    			return hostport;
      		}
    		return hostport.substring(0,pos);
    	}
    	return null;
	}

	/**
	 * Returns the text after the first colon, e.g. "h:8080" gives "8080". Both "h" and "h:" give
	 * defPort. A null input gives "" rather than defPort.
	 */
	public static String extractPort(String hostport, String defPort) {
		if (hostport == null) {
			return "";
		}
		
		int pos = hostport.indexOf(':');

		if (pos < 0 || pos == hostport.length() - 1) {
			return defPort;
		} else {
			return hostport.substring(pos+1);
		}
	}

	/**
	 * Check to see whether the specified pipeline key is the key used for
	 * indicating password information.
	 * 
	 * @param inKey	pipeline key string
	 * @return		true if key is the cluster password key or one of the
	 *				proxy password keys; otherwise return false
	 */
	public static boolean isPasswordKey(String inKey) {
		return (inKey != null 
				&& (inKey.equals("watt.server.cluster.password")
						|| isProxyPasswordKey(inKey)));
	}

	/**
	 * Check to see whether the specified pipeline key is one of the proxy 
	 * key used for indicating password information.
	 * 
	 * @param inKey	pipeline key string
	 * @return		true if key is one by which the proxy passwords are 
	 *				specified; otherwise return false
	 */
	public static boolean isProxyPasswordKey(String inKey) {
		return inKey != null
		&& (inKey.equals(HTTP_PASS_PROP_KEY) 
				|| inKey.equals(SECURE_PASS_PROP_KEY) 
				|| inKey.equals(FTP_PASS_PROP_KEY));
	}

	/**
	 * Sets the host and port first. With a non-empty host, the user and password change only when
	 * they are non-null, so passing null keeps the current ones. With an empty host,
	 * setProxyAuth("","") leaves the user as "" and removes the password.
	 */
	public static void setProxy(String host, String user, String pass) {
    	setProxy(host);
 
    	if (host != null && host.length() != 0) {
    		if (user != null) {
    			_httpUser = user;
    		}
    		if (pass != null) {
    			try {
					setHttpProxyPass(pass);
				} catch (PasswordManagerException pme) {
					logExceptionMessage("ProxySettings.setProxy()", pme);
				}
    		}
    	} else {
    		setProxyAuth("","");
    	}
    }
	
    /**
     * Same as the HTTP version, except that clearing sets the user to null directly.
     */
    public static void setSecureProxy(String host, String user, String pass) {
    	setSecureProxy(host);
    
    	if (host != null && host.length() != 0) {
    		if (user != null) {
    			_secureHttpUser = user;
    		}
    		if (pass != null) {
    			try {
					setSecureHttpProxyPass(pass);
				} catch (PasswordManagerException pme) {
					logExceptionMessage("ProxySettings.setProxy()", pme);
				}
    		}
    	} else {
    		_secureHttpUser = null;
    		try {
				setSecureHttpProxyPass(null);
			} catch (PasswordManagerException pme) {
				logExceptionMessage("ProxySettings.setProxy()", pme);
			}
    	}
    }
    
	/**
	 * For each handle that has a stored password, the value goes through the matching setter,
	 * which trims it and writes it back only if the trimmed value differs. Handles with nothing
	 * stored leave their field untouched. A store or remove exception stops the later handles and
	 * reaches setPasswordManager.
	 */
	private static void refreshPasswords()
						 throws PasswordManagerException {
		WmSecureString secStr = null;
		secStr = retrievePassword(HTTP_PASS_HANDLE);
		if (secStr != null) {
			setHttpProxyPass(secStr.toString());
		}
		secStr = retrievePassword(SECURE_PASS_HANDLE);
		if (secStr != null) {
			setSecureHttpProxyPass(secStr.toString());
		}
		secStr = retrievePassword(FTP_PASS_HANDLE);
		if (secStr != null) {
			setFtpProxyPass(secStr.toString());
		}
	}

	/**
	 * Without a manager it only logs. A handle with nothing stored gets the password plainly. An
	 * existing handle is overwritten only when the value differs, reusing that handle's encryption
	 * code. An equal value causes no write.
	 */
	private static void storePassword(String inHandle,
									  WmSecureString inPass) 
						throws PasswordManagerException {
		if (gPassMan == null) {
			JournalLogger.logInfo(5, 77, 
					"ProxySettings.storePassword");
		} else {
			WmSecureString tempPw = gPassMan.retrievePassword(inHandle);
			if (tempPw == null) {
				gPassMan.storePassword(inHandle, inPass);
			} else if (inPass != null && ! inPass.equals(tempPw)) {
				String encCode = gPassMan.retrieveEncryptionCode(inHandle);
				gPassMan.storePassword(inHandle, inPass, encCode);
			}
		}
	}
	
	/**
	 * Manager exceptions are logged and null is returned, so callers see a failure the same way as
	 * an absent password.
	 */
	private static WmSecureString retrievePassword(String inHandle) {
		WmSecureString returnPass = null;
		
		if (gPassMan == null) {
			JournalLogger.logInfo(5, 77, 
					"ProxySettings.retrievePassword");
		} else {
			try {
				returnPass = gPassMan.retrievePassword(inHandle);
			} catch (PasswordManagerException pme) {
				logExceptionMessage(
						"ProxySettings.retrievePassword(" + inHandle + ")", pme);
			}
		}
		
		return returnPass;
	}
	
	/**
	 * Without a manager it only logs. Manager exceptions propagate to the caller.
	 */
	private static void removePassword(String inHandle)
						throws PasswordManagerException {
		if (gPassMan == null) {
			JournalLogger.logInfo(5, 77, 
					"ProxySettings.removePassword");
		} else {
			gPassMan.removePassword(inHandle);
		}
	}

	/**
	 * Passes the source, the exception class name and the message as the parameters of the journal
	 * error entry.
	 */
	private static void logExceptionMessage(String inSource, Throwable inExc) {
		String[] msgParams = { inSource, inExc.getClass().getName(),
									inExc.getMessage() };
		JournalLogger.logError(4, 77, msgParams);
	}

}
