/*
 * Shows one shared boat position. create stores the fix in the fragment arguments, and
 * onCreateView reads it back. onCreateView then measures distance and bearing from SettingsStore's
 * last stored location through GeoUtils and fills the layout's text views. Speed is shown in
 * knots, course rounded to whole degrees, and time in the device's locale. Any exception while
 * filling the views is caught, shown as a toast and logged, and the inflated view is still
 * returned.
 */
package app.buoy;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.talronix.android.AppHelper;
import com.talronix.android.R;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Detail screen for another boat's shared position, showing its distance and bearing from the last
 * stored user location.
 */
public class UserLocationDetail extends Fragment {
    /**
     * Set from the arguments in onCreateView, not by create, so it stays null until the view is
     * built.
     */
    LocationFix fix;
    private FirebaseAnalytics analytics;

    /**
     * The fix is held in the arguments bundle, as ObstructionDetailFragment does, so it is
     * restored if the system re-creates the fragment.
     */
    public static Fragment create(LocationFix fix) {
        UserLocationDetail f = new UserLocationDetail();
        Bundle args = new Bundle();
        args.putSerializable("fix", fix);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.user_location_detail, container, false);
        fix = (LocationFix) getArguments().getSerializable("fix");
        analytics = FirebaseAnalytics.getInstance(getActivity());
        try {
            // Analytics
            if (AppConfig.analyticsEnabled) {
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "screen");
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "UserLocationDetail");
                analytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);
            }
            // Distance and direction
            LatLng boatPos = new LatLng(fix.latitude, fix.longitude);
            LatLng userPos = new LatLng(SettingsStore.lastLat, SettingsStore.lastLng);
            DecimalFormat decimalFormat = new DecimalFormat("0.00");
            // The int cast truncates toward zero, so a bearing of 311.9 shows as 311, while the
            // course line below is rounded instead.
            int bearing = (int)GeoUtils.bearing(userPos, boatPos);
            double metersDist = GeoUtils.distance(userPos, boatPos);
            TextView textView;
            textView = (TextView)rootView.findViewById(R.id.userLocName);
            textView.setText(fix.tagName);

            String posDisplay = String.format("%s %s, %s %s",
                    GeoUtils.formatDms((float)fix.latitude),
                    fix.latitude >= 0 ? 'N' : 'S',
                    GeoUtils.formatDms((float)fix.longitude),
                    fix.longitude >= 0 ? 'E' : 'W'
            );
            textView = (TextView)rootView.findViewById(R.id.userLocPos);
            textView.setText(posDisplay);

            // Dividing by 1852 gives nautical miles: 3390 m becomes 1.8305, printed as 1.83 by the
            // 0.00 format.
            String distDisplay = String.format("%s NM, %s at %s°",
                    decimalFormat.format(metersDist / 1852.0),
                    GeoUtils.compassPoint(bearing),
                    String.valueOf(bearing)
            );
            textView = (TextView)rootView.findViewById(R.id.userLocDistance);
            textView.setText(distDisplay);

            // Speed arrives in metres per second, and 1.94384 converts it to knots, as on the
            // dashboard.
            textView = (TextView)rootView.findViewById(R.id.userLocSpeed);
            textView.setText(String.format("%s kn", new DecimalFormat("0.0").format(fix.speed * 1.94384)));

            textView = (TextView)rootView.findViewById(R.id.userLocCourse);
            // Adding 0.5 before the int cast rounds a non-negative course to the nearest degree,
            // so 89.6 shows as 90.
            textView.setText(String.format("%s at %s°", GeoUtils.compassPoint(fix.bearing), String.valueOf((int)(fix.bearing + 0.5))));

            // zzz prints the device's short time-zone name, and fix.time is in epoch milliseconds,
            // as Date expects.
            DateFormat fmt = new SimpleDateFormat("MMM d 'at' h:mm a zzz", Locale.getDefault());
            textView = (TextView)rootView.findViewById(R.id.userLocTime);
            textView.setText(fmt.format(new Date(fix.time)));
        } catch (Exception e) {
            // Views set before the failure keep their text, and the rest keep their layout
            // defaults.
            Toast.makeText(AppHelper.activity, "Error while loading boat details.", Toast.LENGTH_SHORT).show();
            Logger.logError("user location Fragment: "+GeoUtils.stackTraceToString(e));
        }
        return rootView;
    }
}
