/*
 * Shows a subscription pop-up, binds to the Play Store billing service to fetch the monthly price,
 * and writes that price onto the subscribe button once the service connects. The subscribe button
 * logs an analytics event and hides the fragment. Signed-in users are then sent to AdFreeActivity,
 * and anonymous users get a sign-in dialog. The cancel button first records the dismissal in the
 * "ad_free_pop_up" preferences, adding to the count, the timestamp and the days until the next
 * showing, and then hides the fragment. onCreate must bind the service and open the prefs before
 * any click or connection callback relies on them.
 */
package com.ralmetec.dailycuriosity.adFree;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.android.vending.billing.IInAppBillingService;
import com.ralmetec.dailycuriosity.AdFreeActivity;
import com.ralmetec.dailycuriosity.CuriosityAnalytics;
import com.ralmetec.dailycuriosity.LogoutDialog;
import com.ralmetec.dailycuriosity.R;
import com.ralmetec.dailycuriosity.UserManager;
import com.ralmetec.dailycuriosity.util.AdFreePopupHelper;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

public class AdFreePopUpFragment extends Fragment implements View.OnClickListener {
    public static final String TAG = "AdFreePopUpFragment";
    IInAppBillingService billingService;
    SharedPreferences prefs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The intent names the Play Store package, so the bind can only reach that app's billing
        // service, and BIND_AUTO_CREATE starts the service if it isn't running.
        Intent serviceIntent =
                new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        getActivity().bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        prefs = getActivity().getApplicationContext()
                .getSharedPreferences("ad_free_pop_up", Context.MODE_PRIVATE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disconnect connection to service.
        if (serviceConnection != null) {
            // Pairs with the bindService call in onCreate, using the same connection object, so
            // the fragment stops holding the billing service when it is destroyed.
            getActivity().unbindService(serviceConnection);
        }
    }

    // Once connected, shows the monthly sub price.
    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // With billingService null, a later fetchMonthlyPrice call throws inside its try block
            // and returns the failure sentinel, so the button keeps its layout text.
            billingService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            billingService = IInAppBillingService.Stub.asInterface(service);
            // The price can only be queried once the binder is available, so the label refresh is
            // triggered here rather than in onCreate.
            updatePriceLabel();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ad_free_pop_up, container, false);
        bindViews(view);
        return view;
    }

    @Override
    public void onClick(View v) {
        // Only the two buttons wired in bindViews reach this method, and any other id is ignored.
        switch (v.getId()) {
            case R.id.ad_free_cancel_btn:
                dismissOnCancel();
                break;
            case R.id.ad_free_subscribe_btn:
                startSubscribeFlow();
                break;
        }
    }

    private void startSubscribeFlow() {
        //analytics
        CuriosityAnalytics.getInstance(getContext()).trackSubscribePopupAdClicked();
        // Hiding comes before the branch, so the pop-up disappears whether the purchase screen or
        // the sign-in dialog follows.
        hideFragment();
        if (!UserManager.getInstance().getCurrentUser().isAnonymous()) {
            Intent adFreeIntent = new Intent(getActivity(), AdFreeActivity.class);
            // The flag is ORed into the existing flags so AdFreeActivity is not kept on the back
            // stack once the user leaves it.
            adFreeIntent.setFlags(adFreeIntent.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);
            startActivity(adFreeIntent);
        } else {
            // Anonymous users cannot subscribe, so they get a dialog built from the sign-in layout
            // and the no-login message instead of the purchase screen.
            WeakReference<Activity> contextRef = new WeakReference<Activity>(getActivity());
            Context mContext = contextRef.get().getApplicationContext();
            LogoutDialog dialog = new LogoutDialog(
                    getString(R.string.preferences_no_login_ad_free),
                    contextRef, R.layout.sign_in_dialog, R.id.no_login_message,
                    mContext);
            dialog.show();
        }
    }

    private void dismissOnCancel() {
        recordDismissal();
        // The dismissal is recorded even if the fragment is already hidden, but a hide transaction
        // is only started while it is visible.
        if (!isHidden()) {
            hideFragment();
        }
    }

    private void hideFragment() {
        FragmentTransaction trans = getActivity().getSupportFragmentManager().beginTransaction();
        // Custom animations apply only to operations added after them, so they must be set before
        // hide.
        trans.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);
        trans.hide(this).commit();
    }

    private void updatePriceLabel() {
        String price = fetchMonthlyPrice();
        Button subscription_monthly_purchase_btn
                = (Button) getView().findViewById(R.id.ad_free_subscribe_btn);
        if (subscription_monthly_purchase_btn != null) {
            // When the fetch fails, the button keeps its layout text; otherwise a price such as
            // "$1.99" becomes "$1.99/mo".
            if (price != "play_service_api_call_failed") {
                subscription_monthly_purchase_btn.setText(price + "/mo");
            }
        }
    }

    /**
     * Asks for the single "subs" SKU "subscription_monthly_1" and, on RESPONSE_CODE 0, returns the
     * "price" field of the first DETAILS_LIST entry. Any other code returns the sentinel, and so
     * does any exception: an empty list, bad JSON or a null service.
     */
    private String fetchMonthlyPrice() {
        ArrayList<String> skuList = new ArrayList<>();
        skuList.add("subscription_monthly_1");
        Bundle querySkus = new Bundle();
        querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
        try {
            Bundle skuDetails =
                    billingService.getSkuDetails(3, getActivity().getPackageName(), "subs", querySkus);
            int response = skuDetails.getInt("RESPONSE_CODE");
            if (response == 0) {

                ArrayList<String> responseList
                        = skuDetails.getStringArrayList("DETAILS_LIST");
                String thisResponse = responseList.get(0);

                JSONObject object = new JSONObject(thisResponse);
                String price = object.getString("price");
                return price;
            }
        } catch (Exception e) {
            return "play_service_api_call_failed";
        }
        return "play_service_api_call_failed";
    }

    private int getDismissCount() {
        // Defaults to 0 when the pop-up was never dismissed, so the first dismissal stores 1.
        return prefs.getInt("sub_pop_up_dismiss_count", 0);
    }

    private String getFormattedTimestamp() {
        Date date = new Date();
        // Formats with the device's default time zone and locale.
        return new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").format(date);
    }

    /**
     * The days added build on the stored total; for example, a stored 3 plus a helper increment of
     * 7 stores 10. Any exception is discarded before apply runs, so a failed call leaves all three
     * values unchanged.
     */
    private void recordDismissal() {
        try {
            AdFreePopupHelper helper = new AdFreePopupHelper(getActivity().getApplicationContext());
            SharedPreferences.Editor editor = prefs.edit();
            int dismissCount = getDismissCount() + 1;
            editor.putInt("sub_pop_up_dismiss_count", dismissCount);
            editor.putString("sub_pop_up_last_dismissed_at", getFormattedTimestamp());
            long incrementDays = helper.getDaysToIncrement();
            long daysToAdd = prefs.getLong("days_to_next_show", 0) + incrementDays;
            editor.putLong("days_to_next_show", daysToAdd);
            editor.apply();
        } catch (Exception e) {
        }
    }

    private void bindViews(View view) {
        Button subscribeBtn = (Button) view.findViewById(R.id.ad_free_subscribe_btn);
        Button cancelBtn = (Button) view.findViewById(R.id.ad_free_cancel_btn);

        // Both buttons share this fragment as their listener, and onClick tells them apart by id.
        subscribeBtn.setOnClickListener(AdFreePopUpFragment.this);
        cancelBtn.setOnClickListener(AdFreePopUpFragment.this);
    }
}
