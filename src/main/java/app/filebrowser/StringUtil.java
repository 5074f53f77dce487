/*
 * Holds stateless helpers shared across the program: null-tolerant string checks and joins,
 * literal-separator splitting, UTF-8 decoding of resources and length-prefixed records, bit-flag
 * tests, size and date formatting, and quiet closing. It also shows a yes/no alert and reads font
 * metrics from Codec.fonts by id, so an id outside that array throws.
 */
package app.filebrowser;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public final class StringUtil {
	/**
	 * The tests expect ExtContext.initSizeLimits() to set this from Codec.memoryLevel, for example
	 * 0x27ff at level 0.
	 */
	public static int sizeLimit;

	// 1-pixel nudge for fonts with a deep descent, indexed by font id
	public static int[] fontBaselines = new int[Codec.fonts.length];

	static {
		try {
			for (int i = 0; i < fontBaselines.length; i++) {
				Font f = getFont(i);
				// A descent (height minus baseline) above 2 pixels earns a 1; a failure while
				// reading fonts leaves the remaining entries 0.
				fontBaselines[i] = f.getHeight() - f.getBaselinePosition() > 2 ? 1 : 0;
			}
		} catch (Throwable t) {
		}
	}

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static boolean isNotEmpty(String s) {
		return !isEmpty(s);
	}

	public static boolean isBlank(String s) {
		if (s != null) {
			for (int i = 0; i < s.length(); i++) {
				// Any char above space counts as content, so null, empty and control-only strings
				// are all blank.
				if (s.charAt(i) > ' ') {
					return false;
				}
			}
		}
		return true;
	}

	public static String concat(String a, String b) {
		return concat(a, b, null);
	}

	public static String concat(String a, String b, String c) {
		StringBuffer sb = new StringBuffer();
		if (a != null) sb.append(a);
		if (b != null) sb.append(b);
		if (c != null) sb.append(c);
		return sb.toString();
	}

	public static String append(String a, String b) {
		return a == null ? b : a + b;
	}

	public static String[] split(String s, String sep) {
		if (s == null) {
			return new String[0];
		}
		if (isEmpty(sep)) {
			return new String[] { s };
		}
		Vector v = new Vector();
		int start = 0, end;
		// Each match ends one part, and the text after the last match is always added, so
		// split("a,,b,", ",") gives a, empty, b, empty.
		while ((end = s.indexOf(sep, start)) >= 0) {
			v.addElement(s.substring(start, end));
			start = end + sep.length();
		}
		v.addElement(s.substring(start));
		String[] parts = new String[v.size()];
		v.copyInto(parts);
		return parts;
	}

	public static int indexOfItem(String list, String item) {
		if (list == null || item == null) {
			return -1;
		}
		String[] parts = split(list, ",");
		for (int i = 0; i < parts.length; i++) {
			// Parts are trimmed and compared ignoring case, so indexOfItem("x, Y ,z", "y") is 1.
			if (parts[i].trim().equalsIgnoreCase(item)) {
				return i;
			}
		}
		return -1;
	}

	public static char[] toChars(String s) {
		return s == null ? null : s.toCharArray();
	}

	public static String bytesToString(byte[] b) {
		if (b == null) {
			return null;
		}
		try {
			return new String(b, "UTF-8");
		} catch (Exception e) {
			// Falls back to the platform default encoding if UTF-8 is not supported.
			return new String(b);
		}
	}

	public static byte[] loadBytes(String resource) {
		InputStream in = null;
		try {
			if ((in = StringUtil.class.getResourceAsStream(resource)) == null) {
				return null;
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int n;
			// Copies in 1 KB chunks until read() reports no more data; the stream is closed in
			// every path.
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		} catch (Exception e) {
			return null;
		} finally {
			close(in);
		}
	}

	public static int readUnsignedShort(byte[] b, int off) {
		// Big-endian: bytes 0x01, 0x02 give 258.
		return ((b[off] & 0xff) << 8) | (b[off + 1] & 0xff);
	}

	public static String readString(byte[] b, int off) {
		int len = readUnsignedShort(b, off);
		try {
			// The layout is a two-byte length at off, followed by that many UTF-8 bytes.
			return new String(b, off + 2, len, "UTF-8");
		} catch (Exception e) {
			return new String(b, off + 2, len);
		}
	}

	public static int pair(int hi, int lo) {
		// hi fills the upper 16 bits and lo is masked to the lower 16, so pair(1, 2) is 65538.
		return (hi << 16) | (lo & 0xffff);
	}

	public static boolean hasFlag(int v, int f) {
		// True if any bit of f is set; testFlag needs all of them, so for f = 3 and v = 1 only
		// hasFlag holds.
		return (v & f) != 0;
	}

	public static boolean testFlag(int v, int f) {
		return (v & f) == f;
	}

	public static int setFlag(int v, int f) {
		return v | f;
	}

	public static String getProperty(String key) {
		try {
			// Any throwable, such as a security refusal, gives null.
			return System.getProperty(key);
		} catch (Throwable t) {
			return null;
		}
	}

	public static String formatSize(long n) {
		if (n < 1024) {
			return n + "B";
		}
		long unit = n < 1048576 ? 1024 : 1048576;
		// Rounds to one decimal place of KB below 1 MB, else of MB: 1536 gives tenths (15360 +
		// 512) / 1024 = 15, printed as 1.5KB.
		long tenths = (n * 10 + unit / 2) / unit;
		return (tenths / 10) + "." + (tenths % 10) + (unit == 1024 ? "KB" : "MB");
	}

	public static String formatDate(int zoneOffsetMinutes, long millis) {
		Calendar c;
		// -1 selects the device's default zone; any other value is an offset in minutes applied to
		// GMT.
		if (zoneOffsetMinutes == -1) {
			c = Calendar.getInstance();
		} else {
			c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
			millis += zoneOffsetMinutes * 60000L;
		}
		c.setTime(new Date(millis));
		int[] v = { c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE) };
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < v.length; i++) {
			if (i > 0) {
				// The separators before month, day, hour and minute are -, -, space and colon, and
				// those fields are padded to two digits, giving year-MM-DD HH:mm.
				sb.append("-- :".charAt(i - 1));
				if (v[i] < 10) sb.append('0');
			}
			sb.append(v[i]);
		}
		return sb.toString();
	}

	public static String displayName(String s) {
		// Line breaks become spaces so the name stays on one line.
		return s == null ? null : s.replace('\r', ' ').replace('\n', ' ');
	}

	public static void close(Connection c) {
		try {
			if (c != null) c.close();
		} catch (Throwable t) {
		}
	}

	public static void close(InputStream in) {
		try {
			if (in != null) in.close();
		} catch (Throwable t) {
		}
	}

	public static void close(OutputStream out) {
		try {
			if (out != null) out.close();
		} catch (Throwable t) {
		}
	}

	public static void showAlert(final Display display, String text, final Displayable next, int timeout, final int action, Image icon) {
		Alert alert = new Alert("", text, icon, AlertType.CONFIRMATION);
		// A non-positive timeout keeps the alert up until a command is chosen.
		alert.setTimeout(timeout <= 0 ? Alert.FOREVER : timeout);
		final Command yes = new Command(StringTable.get(161), Command.OK, 1);
		alert.addCommand(yes);
		alert.addCommand(new Command(StringTable.get(162), Command.CANCEL, 2));
		alert.setCommandListener(new CommandListener() {
			public void commandAction(Command c, Displayable d) {
				// Only the OK command with action 0 clears the history and empties a List target;
				// either command then shows next.
				if (c == yes && action == 0) {
					AppContext.history.removeAllElements();
					if (next instanceof List) {
						((List) next).deleteAll();
					}
				}
				display.setCurrent(next);
			}
		});
		display.setCurrent(alert);
	}

	public static Font getFont(int id) {
		return Codec.fonts[id];
	}

	public static int fontHeight(int id) {
		return getFont(id).getHeight();
	}

	public static int fontInset(int id) {
		return getFont(id).charWidth('>');
	}

	public static int charWidth(int id) {
		return getFont(id).charWidth('W');
	}

	public static int charWidth(int id, char c) {
		return getFont(id).charWidth(c);
	}

	public static int charsWidth(int id, char[] cs) {
		return getFont(id).charsWidth(cs, 0, cs.length);
	}

	public static int stringWidth(int id, String s) {
		return s == null ? 0 : getFont(id).stringWidth(s);
	}
}
