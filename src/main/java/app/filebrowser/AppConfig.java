/*
 * Static holders for the loaded pack's name and the device language that the stored pack belongs
 * to.
 */
package app.filebrowser;

public final class AppConfig {
    /** Name of the loaded language pack (its string 513). */
    public static String languageName;
    /** Device language the stored pack was chosen for; kept in the settings. */
    public static String defaultLanguage;
}
