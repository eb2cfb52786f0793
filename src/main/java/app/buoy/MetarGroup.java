/*
 * Holds the coded parts of one weather group from a METAR report and turns each into readable
 * English on demand. Every getter passes its own code through the shared describeCode table and
 * caches the resulting text in a matching field. WeatherConditions.getSummary reads these getters
 * to assemble its summary.
 */
package app.buoy;

public class MetarGroup {
    private String descriptorCache;
    private String otherCache;
    private String obscurationCache;
    private String precipitationCache;
    private String phenomenonCache;
    private String intensityCache;

    boolean valid = true;

    /**
     * Raw codes, e.g. + for intensity, SH for phenomenon and RA for precipitation; each getter
     * reads exactly one of them.
     */
    String intensityCode;
    String descriptorCode;
    String phenomenonCode;
    String otherCode;
    String obscurationCode;
    String precipitationCode;

    /**
     * Maps two-letter METAR weather codes, and + or - for intensity, to display words; an unknown
     * code returns null. A null code throws NullPointerException, because a switch on a String
     * dereferences it, so each code field must be set before its getter is called.
     */
    private String describeCode(String code) {
        switch (code) {
            case "TS":
                return "Thunderstorm";
            case "FC":
                return "Funnel Cloud";
            case "SH":
                return "Showers";
            case "DS":
                return "Duststorm";
            case "FU":
                return "Smoke";
            case "SA":
                return "Sand";
            case "HZ":
                return "Haze";
            case "PY":
                return "Spray";
            case "DU":
                return "Widespread Dust";
            case "FZ":
                return "Freezing";
            case "SQ":
                return "Squall";
            case "BC":
                return "Patches of";
            case "BL":
                return "Blowing";
            case "DR":
                return "Low drifting";
            case "MI":
                return "Shallow";
            case "VA":
                return "Volcanic Ash";
            case "PO":
                return "Dust/Sand Whirls";
            case "UP":
                return "Wintry Mix";
            case "DZ":
                return "Drizzle";
            case "RA":
                return "Rain";
            case "GS":
                return "Small Hail/Pellets";
            case "IC":
                return "Ice Crystals";
            case "FG":
                return "Fog";
            case "BR":
                return "Mist";
            case "PR":
                return "Partial";
            case "VC":
                return "in the vicinity";
            case "+":
                return "Heavy";
            case "-":
                return "Light";
            case "GR":
                return "Hail";
            case "SG":
                return "Snow Grains";
            case "PL":
                return "Ice Pellets";
            case "SS":
                return "Sandstorm";
            case "SN":
                return "Snow";
        }
        return null;
    }

    public String getPhenomenon() {
        // A null result is never cached, so a code with no description is looked up again on every
        // call.
        if (phenomenonCache == null)
            phenomenonCache = describeCode(phenomenonCode);
        return phenomenonCache;
    }


    public String getDescriptor() {
        if (descriptorCache == null)
            descriptorCache = describeCode(descriptorCode);
        return descriptorCache;
    }

    public String getObscuration() {
        if (obscurationCache == null)
            obscurationCache = describeCode(obscurationCode);
        return obscurationCache;
    }

    public String getOther() {
        if (otherCache == null)
            otherCache = describeCode(otherCode);
        return otherCache;
    }

    public String getPrecipitation() {
        if (precipitationCache == null)
            precipitationCache = describeCode(precipitationCode);
        return precipitationCache;
    }
    public String getIntensity() {
        if (intensityCache == null)
            intensityCache = describeCode(intensityCode);
        return intensityCache;
    }
}
