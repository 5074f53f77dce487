/*
 * Answers device and setting questions from string properties read through StringUtil.getProperty,
 * from the pointer support of the running AppContext and from the file system roots. Nothing is
 * cached, so each call reads again, and getConfig builds a fresh Config every time.
 */
package app.filebrowser;

import java.util.Enumeration;

import javax.microedition.io.file.FileSystemRegistry;

public final class Platform {
	public static final class Config {
		public int maxTextLength = 5000;
	}

	/** A phone worked by touch rather than keys (a setting: emulators take pointer events on keypad phones too). */
	public static boolean hasTouch() {
		// Only the exact text "true" counts; any other value or no property gives false.
		return "true".equals(StringUtil.getProperty("app.touch"));
	}

	public static boolean hasPointerMotion() {
		AppContext ctx = AppContext.getInstance();
		return ctx != null && ctx.hasPointerMotionEvents();
	}

	public static boolean isLocked() {
		return "true".equals(StringUtil.getProperty("app.locked"));
	}

	public static boolean supportsFileConnection() {
		return StringUtil.getProperty("microedition.io.file.FileConnection.version") != null;
	}

	public static boolean isNandDevice() {
		try {
			// Any Throwable while listing the roots gives false.
			for (Enumeration e = FileSystemRegistry.listRoots(); e.hasMoreElements();) {
				if ("Nand/".equals(e.nextElement())) {
					return true;
				}
			}
		} catch (Throwable t) {
		}
		return false;
	}

	public static boolean isQuietMode() {
		return "true".equals(StringUtil.getProperty("app.quiet"));
	}

	public static boolean hasOpenCommand() {
		return "true".equals(StringUtil.getProperty("app.open"));
	}

	public static Config getConfig() {
		Config c = new Config();
		String v = StringUtil.getProperty("app.maxTextLength");
		if (v != null) {
			try {
				// A missing or non-numeric value leaves the default of 5000.
				c.maxTextLength = Integer.parseInt(v.trim());
			} catch (NumberFormatException e) {
			}
		}
		return c;
	}

	public static void collectGarbage() {
		System.gc();
	}
}
