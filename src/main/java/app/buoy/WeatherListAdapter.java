/*
 * Binds Alert items into rows of the weatherwarningrow layout for a list. Row views are reused
 * through a ViewHolder stored in the view's tag, so findViewById runs only when a row is first
 * inflated. The icon and row background are picked by matching the alert's event text against
 * string resources.
 */
package app.buoy;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talronix.android.R;

import java.util.List;

public class WeatherListAdapter extends ArrayAdapter {
    Context context;

    public WeatherListAdapter(Context context, int resourceId, List items) {
        super(context, resourceId, items);
        this.context = context;
    }

    /* private view holder class */
    private class ViewHolder {
        TextView title;
        TextView subtitle;
        ImageView icon;
        RelativeLayout row;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        Alert data = (Alert) getItem(position);

        if (convertView == null) {
            LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = mInflater.inflate(R.layout.weatherwarningrow, parent, false);
            holder = new ViewHolder();
            holder.row = (RelativeLayout) convertView.findViewById(R.id.weatherRowLayout);
            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.icon = (ImageView) convertView.findViewById(R.id.icon);
            holder.subtitle = (TextView) convertView.findViewById(R.id.subtitle);
            convertView.setTag(holder);
        } else
            holder = (ViewHolder) convertView.getTag();

        holder.title.setText(data.event);
        holder.subtitle.setText(data.description);

        // matches treats the resource string as a regular expression that must match the whole
        // event text, so an event that only contains it falls through to the generic alert style.
        // A null event throws here.
        if (data.event.matches(context.getString(R.string.tornado_warning))) {
            holder.icon.setImageResource(R.drawable.ic_weather_tornado);
            holder.row.setBackgroundResource(R.drawable.list_selector_red);
        } else if (data.event.matches(context.getString(R.string.thunderstorm_warning))) {
            holder.icon.setImageResource(R.drawable.ic_weather_thunderstorm);
            holder.row.setBackgroundResource(R.drawable.list_selector_orange);
        } else {
            holder.icon.setImageResource(R.drawable.ic_weather_alert);
            holder.row.setBackgroundResource(R.drawable.list_selector);
        }
        return convertView;
    }
}
