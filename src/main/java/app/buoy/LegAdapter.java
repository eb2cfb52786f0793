/*
 * Fills rows of the leg_info layout from Leg objects. Each row shows a summary line and the start
 * and end positions as GeoUtils.formatDms text with a hemisphere letter. Row views are recycled
 * through a ViewHolder kept in the view's tag.
 */
package app.buoy;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.talronix.android.R;

import java.text.DecimalFormat;
import java.util.Vector;

public class LegAdapter extends ArrayAdapter{

    Context context;

    /**
     * The context is kept so getView can fetch the LayoutInflater; items must be Leg objects
     * because getView casts them.
     */
    public LegAdapter(Context context, int resourceId, Vector legs) {
        super(context, resourceId, legs);
        this.context = context;
    }

    /*private view holder class*/
    private class ViewHolder {
        TextView legText;
        TextView startText;
        TextView endText;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        Leg rowItem = (Leg)getItem(position);
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A row is inflated only when no recycled view is given; a recycled one already carries
        // its ViewHolder in its tag.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.leg_info, parent, false);
            holder = new ViewHolder();
            holder.legText = (TextView) convertView.findViewById(R.id.legText);
            holder.startText = (TextView) convertView.findViewById(R.id.startText);
            holder.endText = (TextView)convertView.findViewById(R.id.endText);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        DecimalFormat decimalFormat = new DecimalFormat("0.00");
        // Leg numbers are 1-based; distance and bearing both use two decimals, e.g. a distance of
        // 12.3 shows as 12.30.
        String text = String.format("Leg %s: %s NM bearing %s°", String.valueOf(position + 1), decimalFormat.format(rowItem.distance), decimalFormat.format(rowItem.bearing));
        holder.legText.setText(text);

        // Coordinates go to formatDms as float, and the letter comes from the sign alone, so
        // latitude 0 shows N and longitude 0 shows E.
        String start = String.format("Start: %s %s, %s %s",
                GeoUtils.formatDms((float)rowItem.start.latitude),
                rowItem.start.latitude >= 0 ? 'N' : 'S',
                GeoUtils.formatDms((float)rowItem.start.longitude),
                rowItem.start.longitude >= 0 ? 'E' : 'W'
        );
        holder.startText.setText(start);

        String end = String.format("End:  %s %s, %s %s",
                GeoUtils.formatDms((float)rowItem.end.latitude),
                rowItem.end.latitude >= 0 ? 'N' : 'S',
                GeoUtils.formatDms((float)rowItem.end.longitude),
                rowItem.end.longitude >= 0 ? 'E' : 'W'
        );
        holder.endText.setText(end);

        return convertView;
    }
}
