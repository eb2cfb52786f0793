/*
 * Shows the details of one obstruction: title, description, position, distance and compass bearing
 * from the user's last stored position, distance notes, optional height and extra text, and
 * remarks. The record arrives serialized in the arguments bundle built by newInstance and is read
 * back in onCreateView. All views are filled in one try block. A failure there shows a toast and
 * logs the error, but the inflated view is still returned with whatever was filled.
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

import java.text.DecimalFormat;

public class ObstructionDetailFragment extends Fragment {
    /**
     * Set from the arguments each time the view is created.
     */
    ObstructionData obstruction;
    private FirebaseAnalytics analytics;

    /**
     * The obstruction is held in the arguments bundle, so it is restored if the system re-creates
     * the fragment.
     */
    public static ObstructionDetailFragment newInstance(ObstructionData obstruction) {
        ObstructionDetailFragment fragment = new ObstructionDetailFragment();
        Bundle args = new Bundle();
        // This key must match the one read in onCreateView.
        args.putSerializable("obstruction", obstruction);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_obstruction, container, false);
        // Read outside the try block, so missing arguments raise out of onCreateView instead of
        // reaching the toast.
        obstruction = (ObstructionData) getArguments().getSerializable("obstruction");
        analytics = FirebaseAnalytics.getInstance(getActivity());
        try {
            // Analytics
            if (AppConfig.debugMode) {
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "screen");
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "ObstrDetailFragment");
                analytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);
            }
            // Distance and direction
            LatLng obstructionPos = new LatLng(obstruction.latitude, obstruction.longitude);
            // The user position is the last one stored in SettingsStore, not a fresh fix.
            LatLng userPos = new LatLng(SettingsStore.lastLat, SettingsStore.lastLng);
            DecimalFormat decimalFormat = new DecimalFormat("0.00");
            // Truncated to whole degrees; the compass point and the shown number both use this
            // value.
            int bearing = (int)GeoUtils.bearing(userPos, obstructionPos);
            double metersDist = GeoUtils.distance(userPos, obstructionPos);
            TextView textView;
            textView = (TextView)rootView.findViewById(R.id.obstructionTitle);
            textView.setText("Obstruction "+obstruction.title);

            textView = (TextView)rootView.findViewById(R.id.txtObstructionDescription);
            textView.setText(obstruction.description);

            String posDisplay = String.format("%s %s, %s %s",
                    GeoUtils.formatDms((float)obstruction.latitude),
                    obstruction.latitude >= 0 ? 'N' : 'S',
                    GeoUtils.formatDms((float)obstruction.longitude),
                    obstruction.longitude >= 0 ? 'E' : 'W'
            );
            textView = (TextView)rootView.findViewById(R.id.txtObstructionPos);
            textView.setText(posDisplay);

            // Metres are divided by 1852 to give nautical miles, e.g. 3704 m shows as 2.00 NM.
            String distDisplay = String.format("%s NM, %s at %s°",
                    decimalFormat.format(metersDist / 1852.0),
                    GeoUtils.compassPoint(bearing),
                    String.valueOf(bearing)
            );
            textView = (TextView)rootView.findViewById(R.id.txtObstructionDistance);
            textView.setText(distDisplay);

            textView = (TextView)rootView.findViewById(R.id.txtObstructionDetails);
            // The note, when present, is appended in parentheses.
            String distExtra = obstruction.distanceText+(obstruction.distanceNote != null ? " ("+obstruction.distanceNote+")" : "");
            textView.setText(distExtra);

            // The height rows stay hidden unless height is nonzero, and 0 is the record's default.
            if (obstruction.height != 0) {
                View heightTitle = rootView.findViewById(R.id.txtObstructionHeightTitle);
                heightTitle.setVisibility(View.VISIBLE);
                TextView heightText = (TextView)rootView.findViewById(R.id.txtObstructionHeight);
                heightText.setVisibility(View.VISIBLE);
                // With no unit the text gets m with no space, e.g. 12.0m; with unit ft it reads
                // 12.0 ft.
                heightText.setText(String.valueOf(obstruction.height)+(obstruction.heightUnit != null ? " "+obstruction.heightUnit : "m"));
            }

            // The extra title and text are made visible only when extraText is set.
            if (obstruction.extraText != null) {
                View extraTitle = rootView.findViewById(R.id.txtObstructionTitleExtra);
                extraTitle.setVisibility(View.VISIBLE);
                TextView extraText = (TextView)rootView.findViewById(R.id.txtObstructionExtra);
                extraText.setVisibility(View.VISIBLE);
                extraText.setText(obstruction.extraText);
            }

            textView = (TextView)rootView.findViewById(R.id.txtObstructionRemarks);
            textView.setText((obstruction.remarks != null) ? obstruction.remarks : "Not reported.");

        } catch (Exception e) {
            Toast.makeText(AppHelper.activity, "Error while loading obstruction details.", Toast.LENGTH_SHORT).show();
            Logger.logError("obstruction Fragment: "+GeoUtils.stackTraceToString(e));
        }
        return rootView;
    }
}
