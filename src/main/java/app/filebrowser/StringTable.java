/*
 * Loads a table of strings kept as one joined text plus a length per string, then cuts single
 * strings out by index on demand. load must return true before get is called, and clearStatics
 * drops everything until load runs again.
 */
package app.filebrowser;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class StringTable {

    private static int[] offsets = null;
    private static String data = null;
    public static String[] strings = null;

    public static boolean load(InputStream inputstream) {
        if(inputstream != null) {
            DataInputStream datainputstream = new DataInputStream(inputstream);
            try {
                int i;
                // A leading count of zero or less returns false and leaves the previous table in
                // place.
                if((i = datainputstream.readInt()) > 0) {
                    // A zero flag means readUTF text, otherwise a char count followed by raw
                    // chars.
                    if(datainputstream.readByte() == 0) {
                        data = datainputstream.readUTF();
                    } else {
                        int j;
                        char ac[] = new char[j = datainputstream.readInt()];
                        for(int k = 0; k < j; k++) {
                            ac[k] = datainputstream.readChar();
                        }
                        data = new String(ac);
                    }
                    offsets = new int[i + 1];
                    // Running sums of the lengths give end offsets, and offsets[0] stays 0:
                    // lengths 3 and 5 give 0, 3, 8, so string 1 is data[3..8).
                    for(int l = 0, i1 = l; l < i; l++) {
                        i1 += datainputstream.readShort();
                        offsets[l + 1] = i1;
                    }

                    strings = new String[i];
                    return true;
                }
            } catch(IOException _ex) {
                return false;
            }
            finally {
                try {
                    datainputstream.close();
                    inputstream.close();
                } catch(IOException _ex) { }
            }
        }
        return false;
    }

    public static String get(int i) {
        // Cached after the first cut.
        if(strings[i] == null) {
            strings[i] = data.substring(offsets[i], offsets[i + 1]);
        }
        return strings[i];
    }
    public static void initStatics(){
    }
    public static void clearStatics(){
        offsets = null;
        data = null;
        strings = null;
    }
    static{
     Static.regClass(19);
        initStatics();   
    }
}
