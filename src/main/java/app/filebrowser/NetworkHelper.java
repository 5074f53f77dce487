/*
 * Keeps one shared cookie store holding a "name=value; name=value" string per host. readHeaders
 * merges each Set-Cookie reply header into it, applyHeaders sends the host's string back together
 * with a User-Agent taken from the platform property, and getCookies looks the string up by URL.
 */
package app.filebrowser;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.io.HttpConnection;

public final class NetworkHelper {
	private static NetworkHelper instance;
	private Hashtable cookies = new Hashtable();

	public static NetworkHelper getInstance() {
		if (instance == null) {
			instance = new NetworkHelper();
		}
		return instance;
	}

	public void applyHeaders(String host, String path, HttpConnection conn) throws IOException {
		String c = host == null ? null : (String) cookies.get(host);
		if (StringUtil.isNotEmpty(c)) {
			conn.setRequestProperty("Cookie", c);
		}
		String ua = System.getProperty("microedition.platform");
		if (ua != null) {
			conn.setRequestProperty("User-Agent", ua);
		}
	}

	public void readHeaders(String host, HttpConnection conn) throws IOException {
		String key;
		for (int i = 0; (key = conn.getHeaderFieldKey(i)) != null; i++) {
			// Header names are compared ignoring case; with no host nothing is stored.
			if (host == null || !"set-cookie".equals(key.toLowerCase())) {
				continue;
			}
			String v = conn.getHeaderField(i);
			int end = v == null ? -1 : v.indexOf(';');
			// Attributes after the first ';', such as path or expiry, are dropped.
			String pair = (end < 0 ? (v == null ? "" : v) : v.substring(0, end)).trim();
			int eq = pair.indexOf('=');
			if (eq <= 0) {
				continue;
			}
			String name = pair.substring(0, eq).trim();
			StringBuffer sb = new StringBuffer();
			// A cookie of the same name is removed and the new pair goes to the end: "a=1; b=2"
			// followed by "a=3" gives "b=2; a=3".
			String[] old = StringUtil.split((String) cookies.get(host), "; ");
			for (int j = 0; j < old.length; j++) {
				if (old[j].length() > 0 && !old[j].startsWith(name + "=")) {
					sb.append(old[j]).append("; ");
				}
			}
			cookies.put(host, sb.append(pair).toString());
		}
	}

	public static String getCookies(String url) {
		if (url == null) {
			return null;
		}
		String c = (String) getInstance().cookies.get(UrlUtils.splitHostPath(url)[0]);
		return StringUtil.isEmpty(c) ? null : c;
	}
}
