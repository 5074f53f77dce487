/*
 * Keeps shared static tables and record store helpers: default style colors, a font per id, store
 * names, cached icons, and the loading and saving of key shortcuts. Each record helper opens its
 * store, creating it if missing, and closes it again. A store written with writeStore holds a
 * single record, which readStore reads back.
 */
package app.filebrowser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class Codec {
	public static int[] styles = new int[200];
	public static Font[] fonts = new Font[256];
	public static String[] storeNames = new String[25];
	public static boolean autoSave = true;
	public static String locale;
	public static int memoryLevel;
	private static Hashtable icons = new Hashtable();

	static {
		styles[148] = 0x7a7a7a;
		styles[170] = 0x000000;
		styles[171] = 0xffffff;
		styles[173] = 0x3366cc;
		styles[186] = 0x000000;
		styles[187] = 0xeeeeee;
		styles[188] = 0x202020;
		styles[189] = 0xffcc00;
		// A font id picks the size by id % 3 and is bold when id / 3 is odd. For example, id 4 is
		// small and bold, and id 6 is medium and plain.
		int[] sizes = { Font.SIZE_MEDIUM, Font.SIZE_SMALL, Font.SIZE_LARGE };
		for (int id = 0; id < fonts.length; id++) {
			fonts[id] = Font.getFont(Font.FACE_SYSTEM, ((id / 3) & 1) != 0 ? Font.STYLE_BOLD : Font.STYLE_PLAIN, sizes[id % 3]);
		}
		for (int i = 0; i < 21; i++) {
			storeNames[i] = "s" + i;
		}
		storeNames[21] = "settings";
		storeNames[22] = "keys";
		storeNames[23] = "langidx";
		storeNames[24] = "langpack";
		try {
			locale = System.getProperty("microedition.locale");
		} catch (Throwable t) {
		}
		// Total heap in units of 2 MiB, so 8 MiB gives 4.
		memoryLevel = (int) (Runtime.getRuntime().totalMemory() >> 21);
	}

	public static Image getIcon(int id) {
		Integer key = new Integer(id);
		Image img = (Image) icons.get(key);
		if (img == null) {
			try {
				img = Image.createImage("/icon" + id + ".png");
			} catch (Exception e) {
				// A missing icon becomes a blank 13 by 15 image, cached like a loaded one so the
				// lookup is not repeated.
				img = Image.createRGBImage(new int[13 * 15], 13, 15, true);
			}
			icons.put(key, img);
		}
		return img;
	}

	public static int addRecord(String store, byte[] data) {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(store, true);
			// Returns the new record id, or -1 on any failure; null data adds an empty record.
			return rs.addRecord(data, 0, data == null ? 0 : data.length);
		} catch (Exception e) {
			return -1;
		} finally {
			close(rs);
		}
	}

	public static byte[] readRecord(String store, int id) {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(store, true);
			// Returns null for a missing record or any other failure.
			return rs.getRecord(id);
		} catch (Exception e) {
			return null;
		} finally {
			close(rs);
		}
	}

	public static byte[] readStore(String store) {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(store, true);
			RecordEnumeration en = rs.enumerateRecords(null, null, false);
			int first = -1;
			while (en.hasNextElement()) {
				int id = en.nextRecordId();
				// Keeps the lowest record id, so the result is null only when the store is empty
				// or fails.
				if (first == -1 || id < first) {
					first = id;
				}
			}
			en.destroy();
			return first == -1 ? null : rs.getRecord(first);
		} catch (Exception e) {
			return null;
		} finally {
			close(rs);
		}
	}

	private static void close(RecordStore rs) {
		try {
			if (rs != null) rs.closeRecordStore();
		} catch (Exception e) {
		}
	}

	public static void writeStore(String store, byte[] data) {
		// Deleting the whole store first leaves the new record as the store's only one.
		clearStore(store);
		addRecord(store, data);
	}

	public static void clearStore(String store) {
		try {
			// A store that does not exist, or that fails to delete, is ignored.
			RecordStore.deleteRecordStore(store);
		} catch (RecordStoreNotFoundException e) {
		} catch (Exception e) {
		}
	}

	public static void setAutoSave(boolean on) {
		autoSave = on;
	}

	public static void loadKeys() {
		Object[] items = ItemMenu.items;
		byte[] data;
		if (items == null || (data = readStore(storeNames[22])) == null) {
			return;
		}
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			// The record holds a count, then one short per item. A count that differs from the
			// current number of items means a different item list, so the stored keys are ignored.
			if (in.readShort() == items.length) {
				short[] keys = new short[items.length];
				// All keys are read before any is applied, so a short record throws before any
				// item is changed.
				for (int i = 0; i < keys.length; i++) {
					keys[i] = in.readShort();
				}
				for (int i = 0; i < keys.length; i++) {
					((short[]) ((Object[]) items[i])[1])[1] = keys[i];
				}
			}
		} catch (Exception e) {
		}
	}

	public static void saveKeys() {
		Object[] items = ItemMenu.items;
		if (items == null) {
			return;
		}
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeShort(items.length);
			for (int i = 0; i < items.length; i++) {
				// Writes the layout that loadKeys reads: the item count, then element 1 of each
				// item's short array.
				out.writeShort(((short[]) ((Object[]) items[i])[1])[1]);
			}
			out.flush();
			writeStore(storeNames[22], bytes.toByteArray());
		} catch (Exception e) {
		}
	}
}
