// Stand-in for the In-app Billing v3 AIDL interface (Play billing is not served here): answers unpaid; every call returns RESPONSE_CODE 3 (BILLING_UNAVAILABLE), no details, no buy intent. As AIDL stubs do, a binder that carries its own implementation in this process is used as is.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {

    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    abstract class Stub extends Binder implements IInAppBillingService {

        private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

        /**
         * A binder from another process would be answered by Play billing, which this build does
         * not have: those answers come from the unpaid answerer.
         */
        public static IInAppBillingService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IInAppBillingService) {
                return (IInAppBillingService) local;
            }
            return new Unavailable(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static final class Unavailable implements IInAppBillingService {

            private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

            private final IBinder remote;

            Unavailable(IBinder remote) {
                this.remote = remote;
            }

            private static Bundle unavailable() {
                Bundle result = new Bundle();
                result.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE);
                return result;
            }

            @Override
            public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
                return unavailable();
            }

            @Override
            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
                return unavailable();
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }
        }
    }
}
