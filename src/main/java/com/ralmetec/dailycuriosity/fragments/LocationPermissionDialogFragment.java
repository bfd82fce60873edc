/*
 * Shows a one-button alert explaining why location is wanted. Pressing Next asks the system for
 * coarse location permission on behalf of the hosting activity, tagged with REQUEST_LOCATION.
 */
package com.ralmetec.dailycuriosity.fragments;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

public class LocationPermissionDialogFragment extends DialogFragment {

    /**
     * Request code handed to requestPermissions. The activity's permission-result callback
     * receives this same value, so it can tell this request's answer apart from others.
     */
    public static final int REQUEST_LOCATION = 45;


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage("We would like your permission to use your location to provide you with the most contextually relevant content, and other cool stuff for features in development.")
                .setPositiveButton("Next", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // The host activity, not this fragment, receives the result.
                        ActivityCompat.requestPermissions(getActivity(),
                                new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                                REQUEST_LOCATION);
                    }
                });
        // Create the AlertDialog object and return it
        return builder.create();
    }
}
