/*
 * Shows one S49 device in detail: its ID, tag, current temperature, set point, LTA and HTA values,
 * an LED image, a graph background, a pending fade and a child marquee of status text. The host
 * activity must implement four callback interfaces, which onAttach checks, and these receive long
 * presses, ping taps, edit pauses and field writes. The set point, LTA, HTA and tag fields are
 * edited in place. Gaining focus asks the host to pause, and losing focus parses the text, stores
 * a changed value in the held device and sends it on by register. The host pushes new device state
 * through updateBigNode, updateBigNodeLED and setGraphBackground.
 */
package com.ralronor.s49ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

public class BigNode extends Fragment {

    /**
     * Root of the inflated layout, set in onCreateView. The update methods and setGraphBackground
     * read it and the view fields, so they may only be called once the view has been created.
     */
    private View mView;

    /**
     * Device shown and edited. It is filled from the "S49device" argument in onCreate and replaced
     * by any non-null device passed to updateBigNode or updateBigNodeLED. The edit handlers write
     * changed values into it before sending them, and they send nothing while it is null.
     */
    private S49device mS49device;

    private TextView tvDeviceID;
    private TextView tvUserTag;
    private TextView tvCurrentTemp;
    private TextView tvSetPoint;
    private TextView tvSetPointLabel;
    private TextView tvLTA;
    private TextView tvHTA;
    private TextView tvGraphImage;
    private TextView tvPingButton;
    private TextView tvFadeView;
    /**
     * Child fragment that shows the status line; it stays null until addMarquee runs.
     */
    private SystemMarquee mSubFragmentMarquee;

    private LinearLayout llBigNodeImage;

    DisplayMetrics metrics;

    /**
     * The four callbacks are set in onAttach and used without null checks in the view listeners.
     * Fragment onAttach runs before onCreateView, so they are set by the time any listener can
     * fire.
     */
    OnNodeLongSelectedListener mNodeLongSelectedCallBack;

    OnEditFieldNeedPauseListener  mOnEditFieldNeedPauseCallBack;

    OnPingListener mOnPingCallBack;

    Terminal.OnUpdateS49FieldListener mOnUpdateS49FieldCallBack;

    public interface OnNodeLongSelectedListener {
        /**
         * Receives the device MDA when the current temperature is long-pressed.
         */
        public void onNodeLongSelected (int mda);
    }

    // Container Activity must implement this interface
    public interface OnEditFieldNeedPauseListener {
        /**
         * Called with true when an editable field gains focus, and with false when its focus-loss
         * handling ends, even when nothing was sent.
         */
        public void onEditFieldNeedPause(boolean needPause);
    }

    public interface OnPingListener {
        /**
         * Receives the device MDA when the ping button is tapped.
         */
        public void onPing(int mda);
    }

    public BigNode() {
        // Required empty public constructor
    }

    /**
     * Creates a new instance of this fragment. The parameters are not used.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment BigNode.
     */
    public static BigNode newInstance(String param1, String param2) {
        // No arguments are set here, so onCreate leaves the device null until an update method
        // supplies one.
        BigNode fragment = new BigNode();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The device is only read from the arguments under the key "S49device"; without arguments
        // the field stays as it was.
        if (getArguments() != null) {
            mS49device = getArguments().getParcelable("S49device");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mView = inflater.inflate(R.layout.fragment_big_node, container, false);

        // fill the space right of the system status frame, aligned to the bottom
        RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // These rules only take effect when the parent is a RelativeLayout; both dimensions fill
        // the parent.
        params2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params2.addRule(RelativeLayout.RIGHT_OF, R.id.framesystemstatus);
        mView.setLayoutParams(params2);

        // add node marquee to bignode for selected node
        addMarquee();

        llBigNodeImage = (LinearLayout) mView.findViewById(R.id.bignodeimage);
        tvDeviceID = (TextView) mView.findViewById(R.id.deviceid);
        tvUserTag = (TextView) mView.findViewById(R.id.usertag);
        tvCurrentTemp = (TextView) mView.findViewById(R.id.CurrentTemp);
        tvSetPoint = (TextView)mView.findViewById(R.id.setPointNumber);
        tvSetPointLabel = (TextView)mView.findViewById(R.id.setPointLabel);
        tvLTA = (TextView)mView.findViewById(R.id.LTANumber);
        tvHTA = (TextView)mView.findViewById(R.id.HTANumber);
        tvGraphImage = (TextView)mView.findViewById(R.id.graphImage);
        tvPingButton = (TextView) mView.findViewById(R.id.PingButton);
        tvFadeView = (TextView) mView.findViewById(R.id.fadeViewBigNode);

        metrics = this.getResources().getDisplayMetrics();

        // Returning true consumes the long press, so no ordinary click follows; it does nothing
        // while no device is held.
        tvCurrentTemp.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (mS49device != null)
                    mNodeLongSelectedCallBack.onNodeLongSelected(mS49device.getMDA());
                return true;
            }
        });

        tvPingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mS49device != null)
                    mOnPingCallBack.onPing(mS49device.getMDA());
            }
        });

        tvSetPoint.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Gaining focus only asks the host to pause; the value is read and sent when focus
                // is lost.
                if (hasFocus) {
                    mOnEditFieldNeedPauseCallBack.onEditFieldNeedPause(true);
                }
                else {
                    Integer tint;
                    String value = tvSetPoint.getText().toString();
                    // "NA" is the placeholder that updateBigNode writes when it has no device.
                    // That text and empty text send nothing, but both still reach the unpause call
                    // below.
                    if ((value.equals("NA")) || (value.equals("")) || (value == null)) {
                    }
                    else if (mS49device != null) {
                        // displayed values carry a decimal and units, e.g. "25.0 \u2103"
                        // A comma decimal separator, as the device locale may show it, reads as a
                        // dot. Text that is no number is refused and nothing is sent.
                        try {
                            tint = Math.round(Float.parseFloat(value.replace("\u2103", "").replace("\u2109","").replace(',', '.').trim()));
                        } catch (NumberFormatException e) {
                            Toast.makeText(getContext(), "The value '" + value + "' must be a number", Toast.LENGTH_LONG).show();
                            // Reusing the stored value makes the comparison below find no change,
                            // so nothing is sent and the field keeps the rejected text.
                            tint = mS49device.getCST();
                        }
                        // Only a changed value goes on. The model is updated first, the field is
                        // rewritten without units (24 becomes "24.0"), and then the host gets
                        // REGISTER_CST with the value as decimal text, "24".
                        if (!tint.equals(mS49device.getCST())) {
                            mS49device.setCST(tint);
                            value = String.format("%3.1f", (float) tint);
                            tvSetPoint.setText(value);
                            mOnUpdateS49FieldCallBack.onUpdateS49Field(mS49device.getMDA(), S49device.REGISTER_CST, "" + tint);
                        }
                    }
                    // Unpause runs after every focus loss, including the "NA" case, a null device
                    // and a failed parse.
                    mOnEditFieldNeedPauseCallBack.onEditFieldNeedPause(false);
                }
            }
        });

        tvSetPoint.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Enter or IME Done clears focus, which fires the focus listener above and so
                // commits the value before the keyboard is hidden. Returning false leaves the
                // event to default handling.
                if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) ||
                        actionId == EditorInfo.IME_ACTION_DONE) {
                    // Hide the keyboard
                    tvSetPoint.clearFocus();
                    hideSoftKeyboard(getActivity());
                }
                return false;
            }
        });

        tvSetPoint.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keycode, KeyEvent event) {
                // Back also clears focus and so commits the value the same way. Returning false
                // lets Back carry on as usual.
                if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_BACK)) {
                    tvSetPoint.clearFocus();
                }
                return false;
            }
        });

        tvLTA.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    mOnEditFieldNeedPauseCallBack.onEditFieldNeedPause(true);
                }
                else {
                    Integer tint;
                    String value = tvLTA.getText().toString();
                    if ((value.equals("NA")) || (value.equals("")) || (value == null)) {
                    }
                    else if (mS49device != null) {
                        try {
                            tint = Math.round(Float.parseFloat(value.replace("\u0394", "").replace("\u2103", "").replace("\u2109","").replace(',', '.').trim()));
                        } catch (NumberFormatException e) {
                            Toast.makeText(getContext(), "The value '" + value + "' must be a number", Toast.LENGTH_LONG).show();
                            // A failed parse reuses the stored LTA, so nothing is sent.
                            tint = mS49device.getLTA();
                        }
                        if (!tint.equals(mS49device.getLTA())) {
                            mS49device.setLTA(tint);
                            value = String.format("%3.1f", (float) tint);
                            tvLTA.setText(value);
                            mOnUpdateS49FieldCallBack.onUpdateS49Field(mS49device.getMDA(), S49device.REGISTER_LTA, "" + tint);
                        }
                    }
                    mOnEditFieldNeedPauseCallBack.onEditFieldNeedPause(false);
                }
            }
        });

        tvLTA.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) ||
                        actionId == EditorInfo.IME_ACTION_DONE) {
                    // Hide the keyboard
                    tvLTA.clearFocus();
                    hideSoftKeyboard(getActivity());
                }
                return false;
            }
        });

        tvLTA.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keycode, KeyEvent event) {
                if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_BACK)) {
                    tvLTA.clearFocus();
                }
                return false;
            }
        });

        tvHTA.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    mOnEditFieldNeedPauseCallBack.onEditFieldNeedPause(true);
                }
                else {
                    Integer tint;
                    String value = tvHTA.getText().toString();
                    if ((value.equals("NA")) || (value.equals("")) || (value == null)) {
                    }
                    else if (mS49device != null) {
                        try {
                            // The HTA value is parsed the same way as LTA and written as
                            // REGISTER_HTA.
                            tint = Math.round(Float.parseFloat(value.replace("\u0394", "").replace("\u2103", "").replace("\u2109","").replace(',', '.').trim()));
                        } catch (NumberFormatException e) {
                            Toast.makeText(getContext(), "The value '" + value + "' must be a number", Toast.LENGTH_LONG).show();
                            // A failed parse reuses the stored HTA, so nothing is sent.
                            tint = mS49device.getHTA();
                        }
                        if (!tint.equals(mS49device.getHTA())) {
                            mS49device.setHTA(tint);
                            value = String.format("%3.1f", (float) tint);
                            tvHTA.setText(value);
                            mOnUpdateS49FieldCallBack.onUpdateS49Field(mS49device.getMDA(), S49device.REGISTER_HTA, "" + tint);
                        }
                    }
                    mOnEditFieldNeedPauseCallBack.onEditFieldNeedPause(false);
                }
            }
        });

        tvHTA.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) ||
                        actionId == EditorInfo.IME_ACTION_DONE) {
                    // Hide the keyboard
                    tvHTA.clearFocus();
                    hideSoftKeyboard(getActivity());
                }
                return false;
            }
        });

        tvHTA.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keycode, KeyEvent event) {
                if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_BACK)) {
                    tvHTA.clearFocus();
                }
                return false;
            }
        });

        tvUserTag.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    mOnEditFieldNeedPauseCallBack.onEditFieldNeedPause(true);
                    // The prompt names the device by the text of the ID field, such as "Device
                    // [5]".
                    Toast.makeText(getContext(), "Enter tag for: " + tvDeviceID.getText(), Toast.LENGTH_LONG).show();
                }
                else {
                    // The tag is sent as typed, without parsing, and empty text counts as a value.
                    // It is sent only when it differs from the device's tag, and is written with
                    // REGISTER_TAG.
                    String value = tvUserTag.getText().toString();
                    if ((value != null) && (mS49device != null)) {
                        if (!value.equals(mS49device.getTAG())) {
                            mS49device.setTAG(value);
                            tvUserTag.setText(value);
                            mOnUpdateS49FieldCallBack.onUpdateS49Field(mS49device.getMDA(), S49device.REGISTER_TAG, value);
                        }
                    }
                    mOnEditFieldNeedPauseCallBack.onEditFieldNeedPause(false);
                }
            }
        });

        tvUserTag.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) ||
                        actionId == EditorInfo.IME_ACTION_DONE) {
                    // Hide the keyboard
                    tvUserTag.clearFocus();
                    hideSoftKeyboard(getActivity());
                }
                return false;
            }
        });

        tvUserTag.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keycode, KeyEvent event) {
                if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_BACK)) {
                    tvUserTag.clearFocus();
                }
                return false;
            }
        });

        // Fills the views from the argument device, or with "NA" placeholders and the default
        // image when there is none.
        updateBigNode(mS49device);

        return mView;
    }

    // Call this method to hide the soft keyboard
    public void hideSoftKeyboard(Activity activity) {
        // The activity must be non-null. The decor view's token is used to hide the keyboard.
        InputMethodManager inputMethodManager = (InputMethodManager)
                activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        // The field has just dropped focus, so no view may hold it: the window's token is used.
        inputMethodManager.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
    }


    private void addMarquee() {
        // Guards against adding a second marquee child fragment if the view is created again.
        // A recreated fragment gets its child back from the child manager.
        if (mSubFragmentMarquee == null)
            mSubFragmentMarquee = (SystemMarquee) getChildFragmentManager().findFragmentByTag("NodeMarquee");
        if (mSubFragmentMarquee == null) {
            mSubFragmentMarquee = new SystemMarquee();
            // The commit is scheduled, not run at once. The "NodeMarquee" tag is what the look-up
            // above finds after recreation.
            getChildFragmentManager().beginTransaction().add(R.id.framebignode, mSubFragmentMarquee, "NodeMarquee").commit();
        }
    }

    /**
     * Builds every display string first and then writes them, so the text-writing code below is
     * shared by the null and non-null cases.
     */
    public void updateBigNode(S49device device) {
        String deviceIDstring;
        String userTag;
        String currentTempString;
        String setPointString;
        String LTAString;
        String HTAString;
        String errorMarquee;

        // With no device, the placeholders and default image are shown. The held device, the graph
        // backgrounds and the fade overlay are left as they were.
        if (device == null) {
            deviceIDstring = "Device NA";
            userTag = "";
            currentTempString = "NA";
            setPointString = "NA";
            LTAString = "NA";
            HTAString = "NA";
            errorMarquee = "Current Error messages";

            llBigNodeImage.setBackground(mView.getResources().getDrawable(mView.getResources().getIdentifier
                    ("@drawable/s49", "drawable", getActivity().getPackageName()), null));
        }
        else {
            mS49device = device;
            deviceIDstring = String.format("Device [%d]", device.getMDA());
            userTag = device.getTAG();


            String units;
            // Only the celsius ordinal gives the Celsius sign; any other TMU value shows
            // Fahrenheit.
            if (device.getTMU() == TempUnits.celsius.ordinal())
                units = "\u2103";
            else
                units = "\u2109";

            currentTempString = String.format("%3.1f %s", ((double) device.getCurrenttemp()) / 10.0, units);
            setPointString = String.format("%3.1f %s", (float) device.getCST(), units);
            LTAString = String.format("\u0394 %3.1f %s", (float) device.getLTA(), units);
            HTAString = String.format("\u0394 %3.1f %s", (float) device.getHTA(), units);

            if (device.isGraphing()) {
                tvCurrentTemp.setBackground(mView.getResources().getDrawable(mView.getResources().getIdentifier
                        ("@drawable/roundedge_rectangle_border", "drawable", getActivity().getPackageName()), null));
                tvGraphImage.setBackground(mView.getResources().getDrawable(mView.getResources().getIdentifier
                    ("@drawable/roundedge_rectangle_graphbackground", "drawable", getActivity().getPackageName()), null));
            }
             else {
                tvCurrentTemp.setBackground(mView.getResources().getDrawable(mView.getResources().getIdentifier
                        ("@drawable/roundedge_rectangle", "drawable", getActivity().getPackageName()), null));
                tvGraphImage.setBackground(null);
            }

            // Marquee priority: "PINGING" first, then the node error text, then the status text
            // when the error text is empty.
            if (device.isPinging())
                errorMarquee = "PINGING";
            else {
                errorMarquee = device.getNodeErrorMarquee();
                if (errorMarquee.equals("")) {
                    errorMarquee = device.getStatusText();
                }
            }
            // A pending device gets the overlay at 0.75 alpha; otherwise the overlay is hidden and
            // faded to 0.
            if (device.isPending()) {
                tvFadeView.setVisibility(View.VISIBLE);
                tvFadeView.animate().alpha(0.75f);
            } else {
                tvFadeView.setVisibility(View.GONE);
                tvFadeView.animate().alpha(0.00f);
            }
        }
        tvDeviceID.setText(deviceIDstring);
        tvUserTag.setText(userTag);
        // Current temperature and set point are rewritten only when the text differs, so an
        // unchanged value leaves the field as it is. The tag, LTA and HTA are always rewritten.
        if (!currentTempString.equals(tvCurrentTemp.getText()))
            tvCurrentTemp.setText(currentTempString);
        String stemp = tvSetPoint.getText().toString();
        if (!setPointString.equals(stemp))
            tvSetPoint.setText(setPointString);
        tvLTA.setText(LTAString);
        tvHTA.setText(HTAString);


        // The marquee is null only before addMarquee has run.
        if (mSubFragmentMarquee != null) {
            if (errorMarquee.contains(";")) {
                // The text is cut at one character before the first semicolon: "E12 overheat ;x"
                // has ';' at index 13 and keeps "E12 overheat".
                String editedError = errorMarquee.substring(0, errorMarquee.indexOf(";")-1);
                mSubFragmentMarquee.updateView(editedError);
            }
            else {
                mSubFragmentMarquee.updateView(errorMarquee);
            }
        }
    }

    /**
     * Refreshes only the LED image and the marquee, using the same priority as updateBigNode; the
     * text fields are not touched. With no device, only the default image is set.
     */
    public void updateBigNodeLED(S49device device) {
        if (device == null) {
            llBigNodeImage.setBackground(mView.getResources().getDrawable(mView.getResources().getIdentifier
                    ("@drawable/s49", "drawable", getActivity().getPackageName()), null));
        }
        else {
            mS49device = device;
            // The device gives a drawable resource name, which is looked up in this app's package.
            String image = device.getBigS49LEDimage();

            llBigNodeImage.setBackground(mView.getResources().getDrawable(mView.getResources().getIdentifier
                    (image, "drawable", getActivity().getPackageName()), null));

            String errorMarquee;

            // update error message
            if (mSubFragmentMarquee != null) {

                if (device.isPinging())
                    errorMarquee = "PINGING";
                else {
                    errorMarquee = device.getNodeErrorMarquee();
                    if (errorMarquee.equals(""))
                        errorMarquee = device.getStatusText();
                }

                if (errorMarquee.contains(";")) {
                    // The text is cut the same way as in updateBigNode, ending one character
                    // before the first semicolon.
                    String editedError = errorMarquee.substring(0, errorMarquee.indexOf(";")-1);
                    mSubFragmentMarquee.updateView(editedError);
                }
                else {
                    mSubFragmentMarquee.updateView(errorMarquee);
                }
            }
        }
    }

    /**
     * Switches between the same drawables as the graphing branch of updateBigNode, without a full
     * refresh.
     */
    public void setGraphBackground (boolean toGraphing) {
        if (toGraphing) {
            tvCurrentTemp.setBackground(mView.getResources().getDrawable(mView.getResources().getIdentifier
                    ("@drawable/roundedge_rectangle_border", "drawable", getActivity().getPackageName()), null));
            tvGraphImage.setBackground(mView.getResources().getDrawable(mView.getResources().getIdentifier
                    ("@drawable/roundedge_rectangle_graphbackground", "drawable", getActivity().getPackageName()), null));
        }
        else {
            tvCurrentTemp.setBackground(mView.getResources().getDrawable(mView.getResources().getIdentifier
                    ("@drawable/roundedge_rectangle", "drawable", getActivity().getPackageName()), null));
            tvGraphImage.setBackground(null);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The checks run in order and the first missing interface throws a RuntimeException,
        // leaving only the callbacks before it set.
        if (context instanceof OnNodeLongSelectedListener) {
            mNodeLongSelectedCallBack = (OnNodeLongSelectedListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnNodeLongSelectedListener");
        }

        // make sure container activity implements our callback
        if (context instanceof OnEditFieldNeedPauseListener) {
            mOnEditFieldNeedPauseCallBack = (OnEditFieldNeedPauseListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnEditFieldNeedPauseListener");
        }

        // make sure container activity implements our callback
        if (context instanceof OnPingListener) {
            mOnPingCallBack = (OnPingListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnPingListener");
        }

        // make sure container activity implements our callback
        if (context instanceof Terminal.OnUpdateS49FieldListener) {
            mOnUpdateS49FieldCallBack = (Terminal.OnUpdateS49FieldListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnUpdateS49FieldListener");
        }
    }

    @Override
    public void onDetach() {
        // The callback references set in onAttach are kept after detaching.
        super.onDetach();
    }
}
