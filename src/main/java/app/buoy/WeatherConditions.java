/*
 * Holds one set of weather readings for a place and hour, and derives a text summary and a
 * matching icon from them. getSummary builds its text from the METAR groups when there are any,
 * otherwise from the sky conditions, otherwise Sunny or Clear by hour, and caches it. getIconId
 * then matches that text against keyword patterns to choose a drawable. Readings default to NaN to
 * mean unknown, and the feels-like getters fall back through them in order.
 */
package app.buoy;

import com.talronix.android.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class WeatherConditions {

    public Date time;
    public String label = null;
    /**
     * Hour of day, used only to decide night, which is true for hours above 18 or below 6; so 18
     * counts as day and 19 as night.
     */
    public int hour = 12;
    private String summaryCache = null;


    /**
     * NaN marks a reading not supplied; wind speed and gust instead default to 0.
     */
    public double latitude = Double.NaN;
    public double longitude = Double.NaN;
    public double windSpeed = 0;
    public double windGust = 0;
    public double tempC = Double.NaN;
    public double tempF = Double.NaN;
    public double dewPointC = Double.NaN;
    public double dewPointF = Double.NaN;
    public double visibility = Double.NaN;
    public double windChillF = Double.NaN;
    public double windChillC = Double.NaN;
    public double heatIndexF = Double.NaN;
    public double heatIndexC = Double.NaN;
    public double uvIndex = Double.NaN;
    public double windDirection = Double.NaN;
    public double humidity = Double.NaN;
    public double snowChance = Double.NaN;

    public List metarGroups = new ArrayList<MetarGroup>();
    public List skyConditions = new ArrayList<SkyCondition>();

    /**
     * Checks patterns in a fixed order, so earlier rules win: thunderstorm before anything else,
     * few clouds and partly cloudy before plain cloud, wintry mix before snow, and ice or freezing
     * rain before rain. matches needs the whole string to match, hence the .* around each keyword,
     * and (?i) makes it case-insensitive. Null, empty or unmatched text gives the not-available
     * icon.
     */
    private int iconForSummary(String sumText) {
        boolean night = false;
        if(hour> 18 || hour < 6)
            night = true;
        if(sumText != null && !sumText.isEmpty())
        {
            if (sumText.matches("(?i).*thunderstorm.*|.*funnel.*"))
                return R.drawable.ic_weather_lightning;
            if (sumText.matches("(?i)(.*few clouds.*|.*partly cloudy.*)"))
                return night ? R.drawable.ic_weather_partlycloudy_night : R.drawable.ic_weather_partlycloudy;
            if (sumText.matches("(?i).*wintry mix.*"))
                return R.drawable.ic_weather_wintrymix;
            if (sumText.matches("(?i)(.*snow.*|.*flurries.*|.*obscured.*|.*squall.*)"))
                return R.drawable.ic_weather_snow;
            // e.g. Freezing Rain hits this rule before the rain rule below and gets the ice icon.
            if (sumText.matches("(?i)(.*ice.*|.*freezing rain.*|.*freezing drizzle.*|.*hail.*)"))
                return R.drawable.ic_weather_ice;
            if (sumText.matches("(?i)(.*rain.*|.*drizzle.*|.*shower.*)"))
                return R.drawable.ic_weather_rain;
            if (sumText.matches("(?i)(.*cloud.*|.*overcast.*|.*fog.*|.*haze.*|.*mist.*|.*spray.*|.*smoke.*|.*dust.*|.*sand.*|.*volcanic.*)"))
                return R.drawable.ic_weather_cloudy;
            if (sumText.matches("(?i)(.*clear.*|.*sunny.*)"))
                return night ? R.drawable.ic_weather_clear_night : R.drawable.ic_weather_sunny;
        }
        return R.drawable.ic_weather_na;
    }

    /**
     * Prefers the heat index, then the wind chill, then the plain temperature, all in C; it can
     * still be NaN.
     */
    public double getFeelsLikeC() {
        if (!Double.isNaN(heatIndexC))
            return heatIndexC;
        if (!Double.isNaN(windChillC))
            return windChillC;
        return tempC;
    }

    /**
     * Prefers the heat index, then the wind chill, then the plain temperature, all in F.
     */
    public double getFeelsLikeF() {
        if (!Double.isNaN(heatIndexF))
            return heatIndexF;
        if (!Double.isNaN(windChillF))
            return windChillF;
        return tempF;
    }

    public int getIconId() {
        return iconForSummary(getSummary());
    }

    /**
     * The result is cached on the first call and never cleared, so hour, metarGroups and
     * skyConditions must be filled in before it is first read.
     */
    public String getSummary() {
        if (summaryCache == null) {
            boolean night = false;
            if (hour > 18 || hour < 6)
                night = true;
            if (metarGroups.size() > 0) {
                StringBuilder summaryText = new StringBuilder();
                int i = 0;
                // Groups are joined with a comma and a space. Each group's phenomenonCode must be
                // non-null, as must every code its getters read, or a NullPointerException is
                // thrown.
                for (Object item : metarGroups) {
                    MetarGroup metarGroup = (MetarGroup) item;
                    if (i > 0) summaryText.append(", ");
                    // Showers put the precipitation before the phenomenon; e.g. phenomenon SH,
                    // precipitation RA and intensity -, with the other codes having no
                    // description, give Rain Showers Light.
                    if (metarGroup.phenomenonCode.equals("SH")) {
                        String phenomenon = metarGroup.getDescriptor();
                        if (phenomenon != null)
                            summaryText.append(phenomenon);
                        phenomenon = metarGroup.getPrecipitation();
                        if (phenomenon != null) {
                            if (summaryText.length() > 0) summaryText.append(' ');
                            summaryText.append(phenomenon);
                        }
                        phenomenon = metarGroup.getPhenomenon();
                        if (phenomenon != null) {
                            if (summaryText.length() > 0) summaryText.append(' ');
                            summaryText.append(phenomenon);
                        }
                    } else if (metarGroup.phenomenonCode.equals("TS")) {
                        String phenomenon = metarGroup.getPhenomenon();
                        if (phenomenon != null) {
                            if (summaryText.length() > 0) summaryText.append(' ');
                            summaryText.append(phenomenon);
                        }
                        phenomenon = metarGroup.getDescriptor();
                        if (phenomenon != null) {
                            summaryText.append(" and ");
                            summaryText.append(phenomenon);
                            phenomenon = metarGroup.getPrecipitation();
                            if (phenomenon != null) {
                                summaryText.append(' ');
                                summaryText.append(phenomenon);
                            }
                        } else {
                            phenomenon = metarGroup.getPrecipitation();
                            if (phenomenon != null) {
                                summaryText.append(" and ");
                                summaryText.append(phenomenon);
                            }
                        }
                    } else {
                        String phenomenon = metarGroup.getDescriptor();
                        if (phenomenon != null)
                            summaryText.append(phenomenon);
                        phenomenon = metarGroup.getPhenomenon();
                        if (phenomenon != null) {
                            if (summaryText.length() > 0) summaryText.append(' ');
                            summaryText.append(phenomenon);
                        }
                        phenomenon = metarGroup.getPrecipitation();
                        if (phenomenon != null) {
                            if (summaryText.length() > 0) summaryText.append(' ');
                            summaryText.append(phenomenon);
                        }
                    }
                    // Intensity, obscuration and other words are appended after the main words for
                    // every group, so intensity comes after them rather than first.
                    String phenomenon = metarGroup.getIntensity();
                    if (phenomenon != null) {
                        if (summaryText.length() > 0) summaryText.append(' ');
                        summaryText.append(phenomenon);
                    }
                    phenomenon = metarGroup.getObscuration();
                    if (phenomenon != null) {
                        if (summaryText.length() > 0) summaryText.append(' ');
                        summaryText.append(phenomenon);
                    }
                    phenomenon = metarGroup.getOther();
                    if (phenomenon != null) {
                        if (summaryText.length() > 0) summaryText.append(' ');
                        summaryText.append(phenomenon);
                    }
                    i++;
                }
                summaryCache = summaryText.toString();
            } else if (skyConditions.size() > 0) {
                SkyCondition sky = null;
                // Every condition gets the night flag before its summary is read; the last one
                // with priority 0 or more is used, falling back to the first if all are negative.
                for (Object skyCondition : skyConditions) {
                    SkyCondition condition = (SkyCondition) skyCondition;
                    condition.night = night;
                    if (condition.priority >= 0)
                        sky = condition;
                }
                if (sky == null)
                    sky = (SkyCondition) skyConditions.get(0);
                summaryCache = sky.getSummary();
            } else
                summaryCache = night ? "Clear" : "Sunny";
        }
        return summaryCache;
    }
}
