/*
 * A screen fragment that lets the user pick a firmware file, checks it, and asks the hosting S49
 * activity to install it on a chosen device. The browse button opens a content chooser, and the
 * result handler writes the returned local path into the filename field. The update button checks
 * that the file exists, either as a plain path or as a file: URI, and that its length is a
 * multiple of 8 bytes. It then reads the device number from the spinner and calls installFirmware.
 * The host pushes the device list through updateDeviceList and progress through updateProgress,
 * which re-enables the buttons once the value reaches its maximum and keeps the flag that
 * isFWUpdateInProgress returns.
 */
package com.ralronor.s49ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.ipaulpro.afilechooser.utils.FileUtils;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link FirmwareUpdate#newInstance} factory method to
 * create an instance of this fragment.
 *
 */
public class FirmwareUpdate extends Fragment {
    /**
     * Request code that browseFile passes to the chooser; onActivityResult ignores results that
     * carry any other code.
     */
    private static final int REQUEST_CHOOSER_FILE = 1234;

    private TextView tvLockedMessage;
    private TextView tvFilename;
    private Button btnFileBrowse;
    private Button btnFWUpdateNow;
    private ProgressBar progressBar;
    private TextView tvProgress;
    private Spinner sDevice;
    private View mView;
    /**
     * Set only by updateProgress (value below max) and cleared again in onCreate, so it reflects
     * the most recent progress report.
     */
    private boolean mFWUpdateInProgress = false;

    public static FirmwareUpdate newInstance() {
        FirmwareUpdate fragment = new FirmwareUpdate();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFWUpdateInProgress = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, 
                             Bundle savedInstanceState) {
        // Every view field is assigned only here, which is why updateDeviceList returns early
        // while sDevice is still null.
        mView = inflater.inflate(R.layout.fragment_firmware_update, container, false);

        tvLockedMessage = (TextView) mView.findViewById(R.id.firmwareupdate_locked);
        tvLockedMessage.setText(getResources().getString(R.string.locked_text));
        tvFilename = (TextView) mView.findViewById(R.id.fwupdateFileNameA);
        tvFilename.setMovementMethod(new ScrollingMovementMethod());
        btnFileBrowse = (Button) mView.findViewById(R.id.fwupdateFileBrowseButtonA);
        btnFileBrowse.setEnabled(true);
        btnFWUpdateNow = (Button) mView.findViewById(R.id.fwupdateUpdateButton);
        progressBar = (ProgressBar) mView.findViewById(R.id.progressBarErase);
        tvProgress = (TextView) mView.findViewById(R.id.fwupdateProgressTextErase);
        // With value 0 and max 0 the value is not below the max, so this clears the in-progress
        // flag and enables both buttons.
        updateProgress(0, 0, "Please select a file");
        tvProgress.setError(null);
        sDevice = (Spinner) mView.findViewById(R.id.fwupdateDevice);

        // Unlock the firmware update buttons
        tvLockedMessage.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            // Gaining focus wipes the locked text so the user types over it. Losing focus compares
            // the typed text with the unlock string resource. A match shows the unlocked text and
            // removes the view from the layout with GONE; any other text restores the locked
            // message.
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Erase the text
                    tvLockedMessage.setText("");
                } else {
                    String lockedString = tvLockedMessage.getText().toString();
                    if (lockedString.equals(getResources().getString(R.string.firmware_unlock_string))) {
                        tvLockedMessage.setText(getResources().getString(R.string.unlocked_text));
                        tvLockedMessage.setVisibility(View.GONE);
                    } else {
                        tvLockedMessage.setText(getResources().getString(R.string.locked_text));
                    }
                }
            }
        });

        tvLockedMessage.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            // Call done button which is actually return key
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Because && binds tighter than ||, this reads as (a non-null Enter key event) or
                // (the Done action). Clearing focus runs the unlock check in the focus listener,
                // and returning false lets the editor's default handling go on.
                if ((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                    tvLockedMessage.clearFocus();
                    hideSoftKeyboard(getActivity());
                }
                return false;
            }
        });

        tvLockedMessage.setOnKeyListener(new View.OnKeyListener() {
            // Back also clears focus, so leaving with Back runs the same unlock check; returning
            // false leaves the key event for further handling.
            public boolean onKey(View v, int keycode, KeyEvent event) {
                // Respond to back key
                if ((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_BACK)) {
                    tvLockedMessage.clearFocus();
                }
                return false;
            }
        });

        tvFilename.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    tvFilename.getText().toString();
                }
            }
        });

        tvFilename.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            // Call done button which is actually return key
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Same Enter/Done handling as the locked field: clearing focus ends editing of the
                // path, and the keyboard is hidden.
                if ((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                    tvFilename.clearFocus();
                    hideSoftKeyboard(getActivity());
                }
                return false;
            }
        });

        tvFilename.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keycode, KeyEvent event) {
                // Respond to back key
                if ((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_BACK)) {
                    tvFilename.clearFocus();
                }
                return false;
            }
        });

        btnFileBrowse.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The result comes back asynchronously in onActivityResult, tagged with this
                // request code.
                browseFile(REQUEST_CHOOSER_FILE);
            }
        });

        // Start the firmware update process
        btnFWUpdateNow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Make sure the file is valid
                String filename = tvFilename.getText().toString();
                File file = new File(filename);
                // If the text is not an existing path, it is read as a URI instead. A URI syntax
                // error, or a URI that is no file: URI, keeps the first File, so the check below
                // reports the file as missing.
                if (!file.exists()) {
                    try {
                        URI uri = new URI(filename);
                        file = new File(uri);
                    } catch (URISyntaxException | IllegalArgumentException e) {
                    }
                }

                // The existence check runs on whichever File survived the URI attempt above.
                if (!file.exists()) {
                    btnFileBrowse.setEnabled(true);
                    btnFWUpdateNow.setEnabled(false);
                    Toast.makeText(getContext(), String.format("No such file '%s'; please select a file", filename), Toast.LENGTH_LONG).show();
                } else if ((file.length() % 8) != 0) {
                    btnFileBrowse.setEnabled(true);
                    btnFWUpdateNow.setEnabled(false);
                    Toast.makeText(getContext(), String.format("File '%s' length: %d is not a multiple of 8 bytes; invalid firmware file", filename, file.length()), Toast.LENGTH_LONG).show();
                } else {
                    // Both buttons stay disabled until a later updateProgress call reports a value
                    // at or above its max.
                    btnFileBrowse.setEnabled(false);
                    btnFWUpdateNow.setEnabled(false);
                    // The regex removes the first run of spaces or hyphens and everything after
                    // it, so "0 - all devices" becomes 0 and a bare "17" stays 17. The field text
                    // is passed as typed, even when it resolved only through a URI above.
                    int mda = Integer.parseInt(sDevice.getSelectedItem().toString().replaceFirst("[ -]+.*$", ""));
                    S49 activity = (S49) getActivity();
                    activity.installFirmware(mda, tvFilename.getText().toString());
                }
            }
        });

        return mView;
    }

    /**
     * The array last handed to the spinner, compared by content so that an unchanged list does not
     * rebuild the adapter.
     */
    private String[] prevDevices = {};
    // Update the list of devices in sDevice
    public void updateDeviceList(ArrayList<S49device> ms49Network) {
        if(sDevice == null) {
            return;
        }

        int networkSize = ms49Network.size();
        // Slot 0 is the fixed all-devices entry, and device i goes to slot i+1, so a network of 3
        // devices gives 4 entries.
        String[] devices = new String[networkSize + 1];
        devices[0] = "0 - all devices";

        for(int i = 0; i < networkSize; i++) {
            S49device tempdevice = ms49Network.get(i);
            int mda = tempdevice.getMDA();
            devices[i + 1] = Integer.toString(mda);
        }

        // Update the list only if it actually changed; we need to know the
        // current selected position and save it across this call
        SpinnerAdapter adapter = sDevice.getAdapter();
        // Defaults to the first entry when there is no adapter yet, since no selection exists to
        // keep.
        int pos = 0;
        if (adapter != null) {
            pos = sDevice.getSelectedItemPosition();
        }

        // A new adapter resets the selection, so the saved position is restored after clamping it
        // to the last index. For example, position 5 with a new 3-entry list becomes 2.
        if (!Arrays.equals(devices, prevDevices) || (adapter == null) || adapter.isEmpty()) {
            ArrayAdapter<String> adapterDevice = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_dropdown_item, devices);
            adapterDevice.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            sDevice.setAdapter(adapterDevice);
            prevDevices = devices;
            pos = Math.min(pos, devices.length-1);
            sDevice.setSelection(pos);
        }
    }

    public void updateProgress(long progressValue, long progressMax, String msg) {
        // For example, (50, 100) marks an update as running, while (0, 0) or (100, 100) marks it
        // as finished. Both longs are cast to int for the ProgressBar.
        mFWUpdateInProgress = progressValue < progressMax;
        progressBar.setMax((int) progressMax);
        progressBar.setProgress((int) progressValue);
        tvProgress.setText(msg);

        // Enable the firmware update buttons at end of firmware update
        if (progressValue >= progressMax) {
            btnFileBrowse.setEnabled(true);
            btnFWUpdateNow.setEnabled(true);
        }
    }

    // Method to hide soft keyboard
    private void hideSoftKeyboard(Activity activity) {
        // The decor view's window token hides the keyboard even after the edited field has lost
        // focus.
        InputMethodManager inputMethodManager = (InputMethodManager)
                activity.getSystemService(Activity.INPUT_METHOD_SERVICE);

        // The field has just dropped focus, so no view may hold it: the window's token is used.
        inputMethodManager.hideSoftInputFromWindow(
                activity.getWindow().getDecorView().getWindowToken(), 0);
    }


    private void browseFile(int requestCode) {
        // Reporting 50 of 100 sets the in-progress flag for as long as the chooser is open,
        // without changing the buttons; onActivityResult clears it.
        updateProgress(50, 100, "Select firmware file");
        Intent intent = Intent.createChooser(FileUtils.createGetContentIntent(), "Select a file");
        startActivityForResult(intent, requestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled chooser keeps the "No file selected" message, but the progress reset below
        // still runs.
        if (requestCode == REQUEST_CHOOSER_FILE) {
            String msg = "No file selected";

            if (resultCode == Activity.RESULT_OK) {
                final Uri uri = data.getData();

                final String path = FileUtils.getPath(getContext(), uri);
                // A null path or a non-local one leaves the previous filename and button state
                // unchanged, although the message still reads "File selected".
                if (path != null && FileUtils.isLocal(path)) {
                    tvFilename.setText(path);
                    btnFWUpdateNow.setEnabled(true);
                }
                msg = "File selected";
            }

            // Reset progress
            updateProgress(0, 0, msg);
        }
    }

    /**
     * Lets the host ask whether the last progress report was below its maximum.
     */
    public boolean isFWUpdateInProgress() {
        return mFWUpdateInProgress;
    }

    /**
     * These lifecycle overrides only pass through to Fragment and add no behaviour.
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
