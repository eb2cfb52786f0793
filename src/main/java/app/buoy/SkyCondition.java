/*
 * Translates one sky cover code into a summary, with the clear codes read as Clear at night and
 * Sunny by day.
 */
package app.buoy;

public class SkyCondition {
    String code;
    boolean valid = true;
    boolean night = false;
    int priority = 0;
    private String summaryCache;

    private String describeCode(String code) {
        switch (code) {
            case "BKN":
                return "Mostly Cloudy";
            case "CLR":
            case "SKC":
            case "NSC":
                return night ? "Clear" : "Sunny";
            case "FEW":
                return "A Few Clouds";
            case "OVC":
                return "Overcast";
            case "SCT":
                return "Partly Cloudy";
            case "VV":
                return "Sky Obscured";
        }
        return null;
    }

    /**
     * The first result is cached, so night must be set before the first call; later changes to
     * night or code are ignored.
     */
    public String getSummary() {
        if (summaryCache == null)
            summaryCache = describeCode(code);
        return summaryCache;
    }
}
