/*
 * Geographic helpers on LatLng points, plus text bitmaps. Angles go to radians through degToRad
 * before the trigonometry and come back through radToDeg, so bearing, distance and midpoint take
 * degrees. compassPoint names a bearing and formatDms splits a coordinate into degrees, minutes
 * and seconds. The two bitmap methods draw bold white text sized through AppHelper's unit
 * conversions.
 */
package app.buoy;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import com.google.android.gms.maps.model.LatLng;
import com.talronix.android.AppHelper;

import java.io.PrintWriter;
import java.io.StringWriter;

public abstract class GeoUtils {

    /**
     * Returns the rhumb-line (constant heading) bearing from the first point to the second, in
     * degrees clockwise from north, from 0 up to but not including 360.
     */
    public static double bearing(LatLng latLng1, LatLng latLng2) {
        double lon1 = degToRad(latLng1.longitude);
        double lat1 = degToRad(latLng1.latitude);
        double lon2 = degToRad(latLng2.longitude);
        double lat2 = degToRad(latLng2.latitude);
        double longitudeDiff = lon2 - lon1;
        // Difference in Mercator-projected latitude, the log of tan(lat/2 + pi/4), which makes the
        // atan2 below give a constant-heading course.
        double y = Math.log(Math.tan(lat2 / 2 + Math.PI / 4) / Math.tan(lat1 / 2 + Math.PI / 4));
        // Wraps the longitude difference to the shorter way round the globe; e.g. from 170 to -170
        // degrees the raw -340 becomes +20, so the course heads east.
        if (Math.abs(longitudeDiff) > Math.PI) {
            if (longitudeDiff > 0.0)
                longitudeDiff = -(2.0 * Math.PI - longitudeDiff);
            else
                longitudeDiff = (2.0 * Math.PI + longitudeDiff);
        }
        double bearing = radToDeg(Math.atan2(longitudeDiff, y));
        // Maps atan2's -180 to 180 range into 0 to 360; e.g. -90 becomes 270.
        return (bearing + 360) % 360;
    }

    /**
     * Captures the full printed stack trace of x as a string for logging.
     */
    public static String stackTraceToString(Throwable x) {
        StringWriter errors = new StringWriter();
        x.printStackTrace(new PrintWriter(errors));
        return errors.toString();
    }

    public static double radToDeg(double radians) {
        return radians * (180d / Math.PI);
    }

    /**
     * Formats the absolute value, so the sign is dropped; e.g. 12.5 gives degrees 12, fraction
     * 0.5, minutes 30 and seconds 0, printed as 12° 30' 0". Fractional seconds are truncated, not
     * rounded.
     */
    public static String formatDms(float value) {
        int degrees = Math.abs((int) value);
        float fraction = Math.abs(value) - degrees;
        int minutes = (int) (fraction * 60);
        float exactSeconds = (fraction - minutes / 60f) * 3600f;
        int seconds = (int) exactSeconds;
        return String.format("%s° %s' %s\"", String.valueOf(degrees), String.valueOf(minutes), String.valueOf(seconds));
    }


    public static double distance(LatLng latLng1, LatLng latLng2) {
        /*
         * The Haversine formula.
         *
         * dlon = lon2 - lon1
         * dlat = lat2 - lat1
         * a = (sin(dlat/2))^2 + cos(lat1) * cos(lat2) * (sin(dlon/2))^2
         * c = 2 * atan2(sqrt(a), sqrt(1-a))
         * d = R * c
         *
         * Where
         *   * dlon is the change in longitude
         *   * dlat is the change in latitude
         *   * c is the great circle distance in Radians.
         *   * R is the radius of a spherical Earth.
         *   * The locations of the two points in
         *     spherical coordinates (longitude and
         *     latitude) are lon1,lat1 and lon2, lat2.
         */
        double lon1 = degToRad(latLng1.longitude);
        double lat1 = degToRad(latLng1.latitude);
        double lon2 = degToRad(latLng2.longitude);
        double lat2 = degToRad(latLng2.latitude);
        double dLat = lat2 - lat1;
        double dLon = lon2 - lon1;

        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
                Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        // Multiplies the angle by the Earth radius R from the comment above, given here in metres,
        // so the result is in metres.
        return c * 6371009;
    }

    /**
     * Splits the circle into 16 named sectors of about 22.5 degrees, with N wrapping through 0
     * from 348.75 to 11.25; e.g. 100 gives E. A value below 0, above 360 or NaN matches no branch
     * and yields Var.
     */
    public static String compassPoint(double bearing) {
        String directionName;
        if ((bearing >= 0 && bearing < 11.25) || (bearing >= 348.75 && bearing <= 360)) {
            directionName = "N";
        } else if (bearing >= 11.25 && bearing < 33.75) {
            directionName = "NNE";
        } else if (bearing >= 33.75 && bearing < 56.25) {
            directionName = "NE";
        } else if (bearing >= 56.25 && bearing < 78.75) {
            directionName = "ENE";
        } else if (bearing >= 78.25 && bearing < 101.25) {
            directionName = "E";
        } else if (bearing >= 101.25 && bearing < 123.75) {
            directionName = "ESE";
        } else if (bearing >= 123.75 && bearing < 146.25) {
            directionName = "SE";
        } else if (bearing >= 146.25 && bearing < 168.75) {
            directionName = "SSE";
        } else if (bearing >= 168.75 && bearing < 191.25) {
            directionName = "S";
        } else if (bearing >= 191.25 && bearing < 213.75) {
            directionName = "SSW";
        } else if (bearing >= 213.75 && bearing < 236.25) {
            directionName = "SW";
        } else if (bearing >= 236.25 && bearing < 258.75) {
            directionName = "WSW";
        } else if (bearing >= 258.75 && bearing < 281.25) {
            directionName = "W";
        } else if (bearing >= 281.25 && bearing < 303.75) {
            directionName = "WNW";
        } else if (bearing >= 303.75 && bearing < 326.25) {
            directionName = "NW";
        } else if (bearing >= 326.25 && bearing < 348.75) {
            directionName = "NNW";
        } else {
            directionName = "Var";
        }
        return directionName;
    }

    public static LatLng midpoint(LatLng src, LatLng dst) {
        // Midpoint of the great-circle path between the two points.
        double lon1 = degToRad(src.longitude);
        double lat1 = degToRad(src.latitude);
        double lon2 = degToRad(dst.longitude);
        double lat2 = degToRad(dst.latitude);
        double longitudeDiff = lon2 - lon1;
        double y = Math.cos(lat2) * Math.cos(longitudeDiff);
        double x = Math.cos(lat2) * Math.sin(longitudeDiff);
        // Latitude of the midpoint, from the sum of the two points' unit vectors; x and y are the
        // second point's components in the first point's meridian frame.
        double lat3 = Math.atan2(Math.sin(lat1) + Math.sin(lat2),
                Math.sqrt((Math.cos(lat1) + y) * (Math.cos(lat1) + y) +
                        x * x));
        double lon3 = lon1 + Math.atan2(x, Math.cos(lat1) + y);
        return new LatLng(radToDeg(lat3), radToDeg(lon3));
    }

    public static double degToRad(double degrees) {
        return degrees * (Math.PI / 180d);
    }

    /**
     * Returns a mutable copy of the drawable with the text centred in white; resources are read
     * through the static activity reference, so this needs AppHelper.activity to be set.
     */
    public static Bitmap drawTextOnBitmap(int drawableId, String text) {
        Bitmap bitmap = BitmapFactory.decodeResource(AppHelper.activity.getResources(), drawableId);
        // Canvas can only draw on a mutable bitmap, which is what the copy with the mutable flag
        // set provides.
        bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        Typeface tf = Typeface.create("Helvetica", Typeface.BOLD);
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        paint.setTypeface(tf);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(AppHelper.spToPx(14));
        Rect textRect = new Rect();
        paint.getTextBounds(text, 0, text.length(), textRect);

        Canvas canvas = new Canvas(bitmap);

        //Calculate the positions
        int xPos = (canvas.getWidth() / 2);
        // ascent is negative and descent positive, so subtracting half their sum lowers the
        // baseline enough to centre the glyphs vertically; e.g. ascent -14 and descent 4 on a 40
        // px high image give 20 + 5 = 25.
        int yPos = (int) ((canvas.getHeight() / 2) - ((paint.descent() + paint.ascent()) / 2));

        //Draw text
        canvas.drawText(text, xPos, yPos, paint);
        return bitmap;
    }

    public static Bitmap createTextBitmap(String text) {
        Typeface tf = Typeface.create("Helvetica", Typeface.BOLD);
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setTypeface(tf);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(AppHelper.spToPx(14));
        Rect textRect = new Rect();

        // The padding is added once in total, not per side, so the centred text gets about 2.5 dp
        // of margin on each side.
        int pad = AppHelper.dpToPx(5);
        paint.getTextBounds(text, 0, text.length(), textRect);

        Bitmap image = Bitmap.createBitmap(textRect.width() + pad, textRect.height() + pad, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);

        //Calculate the positions
        int xPos = (canvas.getWidth() / 2);
        int yPos = (int) ((canvas.getHeight() / 2) - ((paint.descent() + paint.ascent()) / 2));

        // Alpha 75 of 255 gives a translucent black backing behind the white text drawn next.
        paint.setColor(Color.argb(75, 0, 0, 0));
        canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), paint);
        paint.setColor(Color.WHITE);
        canvas.drawText(text, xPos, yPos, paint);
        return image;
    }
}
