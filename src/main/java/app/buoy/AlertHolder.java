/*
 * A static slot for a shared alert list, null until assigned.
 */
package app.buoy;

import java.util.Vector;

public abstract class AlertHolder {
    public static Vector alerts = null;
}
