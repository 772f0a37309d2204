/*
 * Plain stand-in for the phone payment SDK, which cannot be had here: it answers unpaid. No feature
 * is activated, and no purchase is paid unless a test's own call to setPurchaseOk says so.
 */
public class GameInfo {
    private static boolean purchaseOk = false;

    /** Prefix of the counter store's name. */
    public static String getGameId() {
        return "game";
    }

    public static boolean isActivated(int featureId) {
        return false;
    }

    public static boolean isPurchaseOk() {
        return purchaseOk;
    }

    /** For tests only: the answer of the next isPurchaseOk calls. */
    public static void setPurchaseOk(boolean ok) {
        purchaseOk = ok;
    }
}
