/*
 * Shows a one-line status text at the top of its parent, right of the system-status frame, at a
 * fixed 35dp height. updateView renders text given as HTML and skips text equal to the last one.
 * onResume redraws that last text, so a recreated view shows it again.
 */
package com.ralronor.s49ui;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

// This fragment shows the status marquee
// The size of this fragment is fixed at 35dp high
public class SystemMarquee extends Fragment {
    private TextView tvMarquee;
    /**
     * Starts empty, so any non-empty first message counts as a change; keeps the last text even
     * while there is no view.
     */
    private String oldMessage="";

    public SystemMarquee() {
        // Required empty public constructor
    }
    public static SystemMarquee newInstance() {
        SystemMarquee fragment = new SystemMarquee();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
       View v =inflater.inflate(R.layout.fragment_marquee, container, false);
       tvMarquee = (TextView)v.findViewById(R.id.marqueetextview);

        int heightdps=35;
        Resources r = getContext().getResources();
        float density = r.getDisplayMetrics().density;

        // Converts dp to pixels, rounded to nearest: at density 2.0, 35 × 2.0 + 0.5 = 70.5, giving
        // 70 pixels; at 1.5 it gives 53.
        int heightpixels = (int)(heightdps * density + 0.5f);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, heightpixels);
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                params.addRule(RelativeLayout.RIGHT_OF,R.id.framesystemstatus);
        v.setLayoutParams(params);

        tvMarquee.setSelected(true);
       return v;
    }

    public void updateView(String marqueetext) {
        // marqueetext must not be null; repeating the same text leaves the view untouched.
        if (!marqueetext.equals(oldMessage)) {
            oldMessage=marqueetext;
            // Without a view the text is only remembered, and onResume shows it later.
            if (tvMarquee != null) {
                tvMarquee.setText(Html.fromHtml(marqueetext));
                tvMarquee.setSelected(true);
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (tvMarquee != null) {
            // Restores the remembered text after a pause or a view recreation.
            tvMarquee.setText(Html.fromHtml(oldMessage));
            tvMarquee.setSelected(true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
