package com.ralronor.s49ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

/**
 * Asks whether to add a node to the graph. The host activity must implement NoticeDialogListener,
 * and it receives the answer through those callbacks or through isResponseAdd.
 */
public class GraphItDialog extends DialogFragment {

    /**
     * False until Add is pressed. It is reset each time the dialog is built, so closing the dialog
     * without a button reads as not adding.
     */
    private boolean response;
    public interface NoticeDialogListener {
        public void onDialogGraphItPositiveClick(DialogFragment dialog);
        public void onDialogGraphItNegativeClick(DialogFragment dialog);
    }

    // Use this instance of the interface to deliver action events
    NoticeDialogListener mListener;

    /**
     * The cast is checked at attach time, so a host without the interface fails here rather than
     * on the first click.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the NoticeDialogListener so we can send events to the host
            mListener = (NoticeDialogListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement NoticeDialogListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage("Add node to Graph?")
                .setTitle("Graphing")
                .setIcon(R.drawable.roundedge_rectangle_graphbackground)
               .setPositiveButton("Add", new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                       // Set before the callback, so a listener calling isResponseAdd sees true.
                       response = true;
                       // Send the positive button event back to the host activity
                       mListener.onDialogGraphItPositiveClick(GraphItDialog.this);
                   }
               })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        response = false;
                        // Send the negative button event back to the host activity
                        mListener.onDialogGraphItNegativeClick(GraphItDialog.this);
                    }
                });
            // Create the AlertDialog object and return it
        response=false;
        return builder.create();
    }
    public boolean isResponseAdd() {
        return(response);
    }

}
