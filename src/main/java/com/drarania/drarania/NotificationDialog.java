/*
 * Shows a notification's title and body in an alert dialog whose OK button reports back to the
 * hosting activity. newInstance stores title and message in the fragment arguments, and
 * onCreateDialog reads them back. onAttach casts the activity to NoticeDialogListener, and the
 * button's click handler then calls that listener.
 */
package com.drarania.drarania;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

public class NotificationDialog  extends DialogFragment {

    private static final String TAG = MainActivity.class.getName();

    public static final String TITLE = "title";
    public static final String MESSAGE = "message";

    public interface NoticeDialogListener{
        void onDialogPositiveClick(DialogFragment dialog);
    }

    NoticeDialogListener listeners;

    /**
     * The values go into fragment arguments rather than fields, so they survive fragment
     * recreation; notice must not be null.
     */
    static NotificationDialog newInstance(OnlineNotification notice){
        NotificationDialog dialogFragment = new NotificationDialog();
        Bundle args = new Bundle();
        args.putString(TITLE, notice.title);
        args.putString(MESSAGE, notice.body);
        dialogFragment.setArguments(args);
        return dialogFragment;
    }

    @Override
    public void onAttach(Activity activity){
        super.onAttach(activity);
        try{
            // Fails fast with a ClassCastException when the host activity does not implement the
            // interface, so the click handler can call listeners without a check.
            listeners = (NoticeDialogListener) activity;
        }catch (ClassCastException e){
            throw new ClassCastException(activity.toString() + " must implement NoticeDialoglistenrs");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState){

        String title = getArguments().getString(TITLE);
        String message = getArguments().getString(MESSAGE);

        //Create dialog builder
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The listener is called before dismiss, so it receives the fragment while
                        // it is still showing.
                        listeners.onDialogPositiveClick(NotificationDialog.this);
                        NotificationDialog.this.dismiss();
                    }
                });

        //Return dialog
        return builder.create();
    }
}
