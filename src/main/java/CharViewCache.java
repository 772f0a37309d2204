/*
 * Loads the char view table from the config file on the first request, then returns the short
 * array stored under viewId.
 */
import java.util.Hashtable;

public final class CharViewCache {
    private static Hashtable charViews;
    private static boolean loaded;

    public static short[] getCharView(int viewId) {
        if (!loaded) {
            charViews = ConfigReader.loadConfig("/char_view.ini", 1, 1, "CHARVIEW", "UTF-8");

            loaded = true;
        }

        return (short[]) charViews.get(new Integer(viewId));
    }
}
