package com.ralronor.s49ui;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

public class AboutDialog extends DialogFragment  {
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        String messageString = getResources().getString(R.string.app_part_number);
        // Version and date are literal text, so they change only by editing these lines rather
        // than any resource.
        String versionString =  "\n\nVERSION: " + "2.0.0.8";
        String dateString = "\n\nRelease Date: September 3, 2019";
        messageString += versionString;
        messageString += dateString;
        messageString += "\n\n" + getResources().getString(R.string.copyright);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(messageString)
                .setTitle(getResources().getString(R.string.app_title_about))
                .setPositiveButton("OK", null)
                .setIcon(R.drawable.mks_s49_launcher);

        // Create the AlertDialog object and return it
        return builder.create();
    }

}
