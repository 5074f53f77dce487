/*
 * Creates one shared settings object on first access, which reads the default language and a
 * default message from a record store; save() writes both back in the same order.
 */
package app.filebrowser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/** The user's settings, kept in the record store Codec.storeNames[21]. */
public final class Settings {
    private static Settings instance;
    private String defaultMessage = "";

    public static Settings getInstance() {
        if (instance == null) {
            instance = new Settings();
            instance.load();
        }
        return instance;
    }

    public String getDefaultMessage() {
        return defaultMessage;
    }

    private void load() {
        // Seeds the language with the current one, so a missing or unreadable record leaves that
        // value in place.
        AppConfig.defaultLanguage = AppContext.currentLanguage;
        byte[] b = Codec.readStore(Codec.storeNames[21]);
        if (b == null) {
            return;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(b));
            // The record holds two UTF strings, language first and then message; a read that fails
            // part way keeps whatever was read before the failure.
            AppConfig.defaultLanguage = in.readUTF();
            defaultMessage = in.readUTF();
        } catch (Exception e) {
        }
    }

    public void save() {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bos);
            out.writeUTF(AppConfig.defaultLanguage == null ? "" : AppConfig.defaultLanguage);
            out.writeUTF(defaultMessage);
            Codec.writeStore(Codec.storeNames[21], bos.toByteArray());
        } catch (Exception e) {
        }
    }
}
