package app.buoy;

/**
 * Plain holder for one weather alert as parsed by ApiClient.fetchAlerts.
 */
public class Alert {
    /**
     * Every field starts null and holds the server's text as given, unconverted.
     */
    public String area;
    public String description;
    public String headline;
    public String event;
    public String severity;
    public String effective;
    public String expires;
    public String instruction;
}
