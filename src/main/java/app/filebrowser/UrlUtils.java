/*
 * Splits and resolves URLs by plain string scanning, and classifies them as WAP or internal by
 * host, extension and scheme prefix.
 */
package app.filebrowser;

public final class UrlUtils {
	public static String[] splitHostPath(String url) {
		if (url == null) {
			return new String[] { "", "/" };
		}
		int i = url.indexOf("://");
		if (i >= 0) {
			url = url.substring(i + 3);
		}
		int end = url.length();
		for (int j = 0; j < url.length(); j++) {
			char c = url.charAt(j);
			if (c == '/' || c == '?' || c == '#') {
				end = j;
				break;
			}
		}
		String path = url.substring(end);
		if (!path.startsWith("/")) {
			path = "/" + path;
		}
		return new String[] { url.substring(0, end), path };
	}

	public static String resolve(String base, String rel) {
		if (rel == null || base == null) {
			return rel == null ? base : rel;
		}
		int s = rel.indexOf("://");
		// rel counts as absolute only when "://" comes after at least one char and no / or ?
		// precedes it.
		if (s > 0 && rel.lastIndexOf('/', s) < 0 && rel.lastIndexOf('?', s) < 0) {
			return rel;
		}
		int cut = base.indexOf('?');
		String b = cut < 0 ? base : base.substring(0, cut);
		if ((cut = b.indexOf('#')) >= 0) {
			b = b.substring(0, cut);
		}
		int hostStart = b.indexOf("://");
		hostStart = hostStart < 0 ? 0 : hostStart + 3;
		int pathStart = b.indexOf('/', hostStart);
		String root = pathStart < 0 ? b : b.substring(0, pathStart);
		if (rel.startsWith("/")) {
			return root + rel;
		}
		int slash = b.lastIndexOf('/');
		return slash < hostStart ? root + "/" + rel : b.substring(0, slash + 1) + rel;
	}

	public static boolean isWap(String url) {
		if (url == null) {
			return false;
		}
		String[] hp = splitHostPath(url.toLowerCase());
		String path = hp[1];
		int q = path.indexOf('?');
		if (q >= 0) {
			path = path.substring(0, q);
		}
		return hp[0].startsWith("wap.") || path.endsWith(".wml");
	}

	public static boolean isInternal(String url) {
		return url != null && (url.startsWith("ext:") || url.startsWith("about:") || url.startsWith("file:"));
	}
}
