/*
 * Shows a two-button alert about a node that is being graphed and passes the choice back to the
 * host activity. onAttach keeps the activity as the listener so that the button handlers built in
 * onCreateDialog can call it later. Each handler passes this fragment, so the host can tell which
 * dialog answered.
 */
package com.ralronor.s49ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

/**
 * Asks whether to stop graphing a node that is already graphed. The host activity must implement
 * NoticeDialogListener and receives the answer through its callbacks.
 */
public class NoGraphItDialog extends DialogFragment {

    public interface NoticeDialogListener {
        public void onDialogNoGraphItPositiveClick(DialogFragment dialog);
        public void onDialogNoGraphItNegativeClick(DialogFragment dialog);
    }

    /**
     * This is set in onAttach. Both click handlers call it, so a button must not be pressed before
     * the fragment is attached.
     */
    NoticeDialogListener mListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A failed cast is rethrown with the activity's name and the interface it lacks, so an
        // unsuitable host fails as soon as the dialog attaches rather than at the first click.
        try {
            mListener = (NoticeDialogListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement NoGraphItDialog.NoticeDialogListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage("Node is being graphed. Stop graphing it?")
                .setTitle("Graphing")
                .setIcon(R.drawable.roundedge_rectangle_graphbackground)
                .setPositiveButton("Stop", new DialogInterface.OnClickListener() {
                    // The handler passes the DialogFragment, not the DialogInterface it receives,
                    // so the listener gets the fragment itself.
                    public void onClick(DialogInterface dialog, int id) {
                        mListener.onDialogNoGraphItPositiveClick(NoGraphItDialog.this);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        mListener.onDialogNoGraphItNegativeClick(NoGraphItDialog.this);
                    }
                });
        return builder.create();
    }
}
