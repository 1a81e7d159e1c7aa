/*
 * Supplies one row per marker type, each showing only that type's drawable as an icon. The list
 * passed to the constructor is stored and read directly, so its current contents decide both the
 * row count and the icons.
 */
package se.fenronia.vp.ViewPoint;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;

public class QuickMarkerListAdapter extends BaseAdapter {

    private ArrayList<Markers.MarkerType> markerTypeArrayList;
    private Context context;
    private LayoutInflater inflter;

    public QuickMarkerListAdapter(Context context, ArrayList<Markers.MarkerType> markerTypeArrayList) {
        this.context = context;
        this.markerTypeArrayList = markerTypeArrayList;
        inflter = (LayoutInflater.from(context));
    }

    @Override
    public int getCount() {
        // Row positions map directly to list indices, so getView's index i selects the marker type
        // at the same position.
        return markerTypeArrayList.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        view = inflter.inflate(R.layout.quickmarker_list_item, null);
        ImageView icon = (ImageView) view.findViewById(R.id.icon);
        icon.setImageDrawable(markerTypeArrayList.get(i).drawable);
        return view;
    }
}
