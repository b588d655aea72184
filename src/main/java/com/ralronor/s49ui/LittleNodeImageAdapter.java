/*
 * Adapts a list of devices into small cells, one per list position. Each cell shows the device
 * number in brackets, its tag, its temperature with a unit sign, a border while the device is
 * graphed, a faded overlay while it is pending, and a background image chosen by name. The adapter
 * holds the caller's list itself, so getCount and getView reflect later changes to that list.
 */
package com.ralronor.s49ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class LittleNodeImageAdapter extends BaseAdapter {
	private Context mContext;
	/**
	 * Holds the device of the cell bound most recently; each getView call replaces it.
	 */
	private S49device mS49device;
	private ArrayList<S49device> ms49network;

	public LittleNodeImageAdapter(Context c, ArrayList<S49device> S49network) {
		mContext = c;
		ms49network = S49network;
	}

	// Return the number of devices
	public int getCount() {
		return ms49network.size();
	}

	// Return the data at the specified position
	public Object getItem(int position) {
		return ms49network.get(position);
	}


	public long getItemId(int position) {
		return 0;
	}

	// create a new view for each item referenced by the Adapter
	public View getView(int pos, View convertView, ViewGroup parent) {
		View smallnodeview;
		// A cell is inflated only when there is no recycled view. Every field below is set in both
		// cases, so a reused cell keeps nothing from its previous device.
		if (convertView == null) {
			LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			smallnodeview = layoutInflater.inflate(R.layout.fragment_little_node, parent, false);
		}
		else {
			smallnodeview = convertView;
		}

		mS49device = ms49network.get(pos);
		TextView tv = (TextView) smallnodeview.findViewById(R.id.deviceid);
		// Example: an MDA of 12 is shown as "[12]".
		tv.setText(String.format("[%d]", mS49device.getMDA()));
		tv = (TextView) smallnodeview.findViewById(R.id.usertag);
		tv.setText(mS49device.getTAG());
		tv = (TextView) smallnodeview.findViewById(R.id.currenttemp);
		float currenttemp = mS49device.getCurrenttemp();
		String units;
		// Compares the stored unit number with the ordinal of celsius; any other value shows the
		// Fahrenheit sign.
		if (mS49device.getTMU() == TempUnits.celsius.ordinal()) {
			units = "\u2103";
		} else {
			units = "\u2109";
		}
		// The temperature is held in tenths of a degree: 235 is shown as 23.5 followed by the unit
		// sign.
		tv.setText(String.format("%3.1f%s", (double) currenttemp / 10.0, units));

        if (mS49device.isGraphing()) {
            tv.setBackground(mContext.getResources().getDrawable(mContext.getResources().getIdentifier("@drawable/roundedge_rectangle_border", "drawable", mContext.getPackageName()), null));
        } else {
            tv.setBackground(mContext.getResources().getDrawable(mContext.getResources().getIdentifier("@drawable/roundedge_rectangle", "drawable", mContext.getPackageName()), null));
        }


        View fadeView = smallnodeview.findViewById(R.id.fadeViewLittleNode);
        // Both branches set visibility and alpha, so a recycled cell never keeps the previous
        // device's overlay.
        if (mS49device.isPending()) {
            fadeView.setVisibility(View.VISIBLE);
            fadeView.animate().alpha(0.75F);
        } else {
            fadeView.setVisibility(View.GONE);
            fadeView.animate().alpha(0.0F);
        }

		FrameLayout ll = (FrameLayout) smallnodeview.findViewById(R.id.framelittlenode);
		String drawable = mS49device.getSmallS49LEDimage();
		// The drawable is looked up by the name the device returns.
		ll.setBackground(mContext.getResources().getDrawable(mContext.getResources().getIdentifier(drawable, "drawable", mContext.getPackageName()), null));

		return smallnodeview;

	}
}
