/*
 * Plain stand-in for the phone payment SDK, which cannot be had here: its pay configuration. The
 * switch of every paid feature (sections "PAY1" to "PAY13", key "SWITCH") is on, so the game offers
 * each paid feature and the trial gate (feature 1) holds.
 */
public class JYWrapper {
    public static JYWrapper payConfig = new JYWrapper();

    /** "1" for the SWITCH key of PAY1..PAY13, otherwise null (not configured). */
    public String getValue(String section, String key) {
        if ("SWITCH".equals(key) && section != null && section.startsWith("PAY")) {
            try {
                int id = Integer.parseInt(section.substring(3));
                if (id >= 1 && id <= 13) {
                    return "1";
                }
            } catch (NumberFormatException e) {
            }
        }
        return null;
    }
}
