package com.ralmetec.dailycuriosity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ralmetec.dailycuriosity.util.LogoutUtils;

import java.lang.ref.WeakReference;

/**
 * Sign-in prompt for anonymous users, shown where a feature needs an account (the ad-free offer).
 * Its sign-in button ends the anonymous session and opens AuthActivity (LogoutUtils.logout); its
 * close button only dismisses it.
 */
public class LogoutDialog {

    private final String message;
    private final WeakReference<Activity> activity;
    private final int layoutId;
    private final int messageViewId;
    private final Context context;

    /**
     * @param message       text put into the view messageViewId of the layout
     * @param activity      the activity that hosts the dialog
     * @param layoutId      the dialog's layout, with the buttons sign_in_skip_btn and close_skip_btn
     * @param messageViewId the TextView of the layout that takes the message
     * @param context       the application context, used for the sign-in step
     */
    public LogoutDialog(String message, WeakReference<Activity> activity, int layoutId,
                        int messageViewId, Context context) {
        this.message = message;
        this.activity = activity;
        this.layoutId = layoutId;
        this.messageViewId = messageViewId;
        this.context = context;
    }

    /**
     * Nothing is shown when the activity is gone or finishing.
     */
    public void show() {
        Activity act = activity.get();
        if (act == null || act.isFinishing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(act);
        View dialogView = View.inflate(act, layoutId, null);
        TextView messageView = (TextView) dialogView.findViewById(messageViewId);
        messageView.setText(message);
        Button signInBtn = (Button) dialogView.findViewById(R.id.sign_in_skip_btn);
        Button closeBtn = (Button) dialogView.findViewById(R.id.close_skip_btn);

        builder.setView(dialogView);

        final Dialog dialog = builder.create();
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        signInBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                LogoutUtils.logout(context);
            }
        });
        dialog.show();
    }
}
