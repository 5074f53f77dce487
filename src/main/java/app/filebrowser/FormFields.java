/*
 * Returns the value paired with the first matching name in two parallel arrays; no match, or no
 * value at that position, gives null.
 */
package app.filebrowser;

public final class FormFields {
	public static String getValue(String[] names, String[] values, String name) {
		for (int i = 0; names != null && i < names.length; i++) {
			if (names[i] != null && names[i].equals(name)) {
				return values != null && i < values.length ? values[i] : null;
			}
		}
		return null;
	}
}
