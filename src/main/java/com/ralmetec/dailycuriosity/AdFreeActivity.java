/*
 * Screen that sells an ad-free subscription through the Play in-app billing service. onCreate
 * binds the billing service. Once it connects, loadSubscriptions fetches product details and
 * builds the disclaimer text and one button per monthly product. A button click runs purchase,
 * which sends anonymous users to a sign-in dialog and otherwise launches the Play buy flow with
 * request code 1001. onActivityResult sends the returned purchase token to the server, and only
 * after the server accepts it marks the user ad-free in Realm and opens the feed.
 */
package com.ralmetec.dailycuriosity;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.ralmetec.dailycuriosity.model.cache.UserEntity;
import com.ralmetec.dailycuriosity.model.client.UserApi;

import io.realm.Realm;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class AdFreeActivity extends android.support.v7.app.AppCompatActivity {

    public static String TAG = "AdFreeActivity";

    /**
     * Null until onServiceConnected runs and again after a disconnect. Calls made on it while it
     * is null throw inside the try blocks of loadSubscriptions and purchase and are caught there.
     */
    IInAppBillingService billingService;
    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            billingService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            billingService = IInAppBillingService.Stub.asInterface(service);
            // Products are loaded from the connection callback because the billing service is not
            // available yet while onCreate runs.
            loadSubscriptions();

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ad_free_activity);
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Setting the package makes the bind intent explicit, which bindService requires for
        // service intents.
        serviceIntent.setPackage("com.android.vending");
        bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);

        setupToolbar();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinding is skipped when the service never connected or has since disconnected.
        if (billingService != null) {
            unbindService(serviceConnection);
        }

    }

    public void loadSubscriptions() {
        ArrayList<String> skuList = new ArrayList<>();
        skuList.add("subscription_monthly_1");
        Bundle querySkus = new Bundle();
        querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
        try {
            // Uses billing API version 3 with the "subs" item type; RESPONSE_CODE 0 means success.
            // Any other code leaves the screen with no buttons and no disclaimer.
            Bundle skuDetails = billingService.getSkuDetails(3, getPackageName(), "subs", querySkus);
            int response = skuDetails.getInt("RESPONSE_CODE");
            if (response == 0) {
                ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
                // A null DETAILS_LIST throws in showDisclaimer and is caught below, so no buttons
                // are added either.
                showDisclaimer(responseList);
                for (String thisResponse : responseList) {
                    addSubscriptionButton(thisResponse);
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "Service is not ready");
            Log.d(TAG, e.toString());
        }
    }

    private void addSubscriptionButton(String thisResponse) {
        try {
            LinearLayout row = (LinearLayout) findViewById(R.id.subscribe_btn_row);
            JSONObject object = new JSONObject(thisResponse);
            String productId = object.getString("productId");
            String price = object.getString("price");
            // The yearly product gets no button, and every other product is labelled per month;
            // for example, price "$1.99" becomes "$1.99/month".
            if (!productId.equals("subscription_year_1")) {
                Button button = new Button(this);
                button.setText(price + "/month");
                button = styleButton(button);
                // The lambda captures this entry's productId, so each button buys its own product.
                button.setOnClickListener((v) -> onSubscribeClicked(productId, v));
                row.addView(button);
            }
        } catch (Exception e) {
            // A malformed entry is logged and skips only its own button.
            Log.e(TAG, e.toString());
        }
    }

    private void onSubscribeClicked(String subscription, View v) {
        purchase(subscription);
    }

    private Button styleButton(Button button) {
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Gives 25 px side margins, a fixed width of 400 px and 15 sp text.
        int buttonSide = 25;
        buttonParams.setMargins(buttonSide, 0, buttonSide, 0);
        button.setBackgroundResource(R.drawable.btn_round);
        button.setTextColor(getResources().getColor(R.color.white));
        button.setTextSize(15);
        button.setWidth(400);
        button.setGravity(Gravity.CENTER);
        button.setLayoutParams(buttonParams);
        return button;
    }

    public void showDisclaimer(ArrayList<String> responses) {
        // Stays empty when no entry other than the yearly one is found. When there are several,
        // the last one wins; for ["yearly", monthly "$1.99"] the result is "$1.99 (monthly) ". A
        // parse error ends the loop and keeps whatever was found before it.
        String priceOnly = "";
        for (String response : responses) {
            try {
                JSONObject object = new JSONObject(response);
                String productId = object.getString("productId");
                String price = object.getString("price");
                if (!productId.equals("subscription_year_1")) {
                    priceOnly = price + " (monthly) ";
                }
            } catch (Exception e) {
                break;
            }
        }
        TextView disclaimer = (TextView) findViewById(R.id.subscribe_disclaimer_text);
        disclaimer.setText(String.format(getResources().getString(R.string.subscription_disclaimer), priceOnly));
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1001 matches REQUEST_CODE in purchase.
        if (requestCode == 1001) {
            // A missing RESPONSE_CODE extra reads as 0 and is treated like success.
            int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
            if (resultCode == Activity.RESULT_OK && responseCode == 0) {
                // The toast appears before the server has validated the purchase.
                Toast.makeText(this, "Successfully subscribed!", Toast.LENGTH_LONG).show();
                String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");

                UserApi userApi = UserManager.getInstance().getCurrentUser();
                JSONObject object = null;
                try {
                    object = new JSONObject(purchaseData);
                    String purchaseToken = object.getString("purchaseToken");
                    String productId = object.getString("productId");

                    JSONObject json = new JSONObject();
                    json.put("purchaseToken", purchaseToken);
                    json.put("productId", productId);
                    Log.d(TAG, "Validating purchase of " + productId);
                    // The purchase token and productId are sent for the current user's id. Ad-free
                    // is granted only in the success callback; on failure the error is only logged
                    // and the local user stays unchanged.
                    CuriosityClient.getApiV3Service().validatePurchase(json, userApi.getId(), new Callback<Object>() {
                        @Override
                        public void success(Object o, Response response) {
                            Log.d(TAG, "Success");
                            Log.d(TAG, response.getBody().toString());
                            grantAdFree(userApi);
                            // Runs only after the user has been saved, so the feed opens with
                            // REFRESH_FEED set.
                            openFeed();
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            Log.d(TAG, "Failure");
                            Log.d(TAG, error.toString());
                        }
                    });
                } catch (Exception e) {
                    Log.d(TAG, "Couldn't parse JSON");
                    Log.d(TAG, e.toString());
                }
            }
        }
    }

    private void grantAdFree(UserApi userApi) {
        userApi.setAdFree(true);
        saveUser(userApi);
    }

    /**
     * copyToRealmOrUpdate inserts the user or replaces the stored row with the same primary key
     * inside one transaction, and the instance is then closed.
     */
    private void saveUser(UserApi user) {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.copyToRealmOrUpdate(UserEntity.fromApi(user));
        realm.commitTransaction();
        realm.close();

    }

    public void openFeed() {
        Intent i = new Intent(this, DailyFeedActivity.class);
        i.putExtra("REFRESH_FEED", true);
        startActivity(i);
    }

    private void purchase(String productId) {

        UserApi userApi = UserManager.getInstance().getCurrentUser();
        Context context = this.getApplicationContext();
        // The click is tracked before the anonymous check, so clicks on both paths are counted.
        CuriosityAnalytics.getInstance(context).trackPurchaseClicked(productId);
        // Anonymous users get the sign-in dialog instead of the buy flow. The activity is passed
        // to it through a WeakReference.
        if(userApi.isAnonymous()) {
            WeakReference contextWeakRef = new WeakReference(this);
            LogoutDialog dialog = new LogoutDialog(getString(R.string.preferences_no_login_ad_free), contextWeakRef, R.layout.sign_in_dialog, R.id.no_login_message, context);
            dialog.show();
        } else {
            try {
                int REQUEST_CODE = 1001;
                // The empty string is the developer payload. The returned BUY_INTENT launches the
                // Play purchase screen, whose result comes back to onActivityResult under request
                // code 1001.
                Bundle buyIntentBundle = billingService.getBuyIntent(3, getPackageName(),
                        productId, "subs", "");
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                // The three zeros are the flagsMask, flagsValues and extraFlags arguments.
                startIntentSenderForResult(pendingIntent.getIntentSender(),
                        REQUEST_CODE, new Intent(), Integer.valueOf(0), Integer.valueOf(0),
                        Integer.valueOf(0));
            } catch (Exception exception) {

           }
        }


    }


    private void setupToolbar() {
        // Back arrow navigates back; title drawn in white.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.btn_back_arrow);
        toolbar.setTitleTextColor(android.support.v4.content.ContextCompat.getColor(this, R.color.white));

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Gives the toolbar arrow the same behaviour as the system back button.
                onBackPressed();

            }
        });
    }

}
