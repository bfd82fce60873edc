/*
 * Fetches the device advertising ID and a limit-tracking flag by binding to the Play services
 * advertising-ID service and speaking its binder protocol directly. getAdvertisingIdInfo refuses
 * to run on the main thread, binds through bindAdIdService, blocks until the connection callback
 * queues the binder, wraps it in a proxy, makes two remote calls and then unbinds, whether the
 * calls succeeded or not. Any failure along the way yields null instead of an exception. The stub
 * and proxy classes encode each call as a numbered transaction whose parcel layout must match on
 * both sides.
 */
package net.sydalor.sdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

final class AdIdClient {

    static AdIdInfo getAdvertisingIdInfo(Context context) {

        // The binder arrives through onServiceConnected, which Android runs on the main thread, so
        // waiting for it here on the main thread would never return.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Cannot be called from the main thread");
        }

        BinderQueueConnection connection = bindAdIdService(context);
        if (connection == null) {
            // service not available or disabled
            return null;
        }

        try {
            // takeBinder blocks until the service connects; an interrupt while waiting is caught
            // below and produces null.
            AdvertisingIdService service = AdvertisingIdServiceStub.asInterface(connection.takeBinder());
            // getId runs first as transaction 1, then transaction 2 is sent with true, and its
            // boolean reply becomes limitEnabled.
            return new AdIdInfo(service.getId(), service.updateLimitTracking(true));
        } catch (Throwable t) {
            return null;
        } finally {
            // Runs on success and failure alike, so the binding made in bindAdIdService is
            // released once the lookup ends.
            context.unbindService(connection);
        }
    }

    // Return the connection
    private static BinderQueueConnection bindAdIdService(Context context) {

        try {
            // Make sure we have access to Google Play Store & Services
            PackageManager pm = context.getPackageManager();

            // Only checks presence: getPackageInfo throws NameNotFoundException when the store
            // package is missing, which the catch below turns into null.
            pm.getPackageInfo("com.android.vending", 0);

            if (!isGmsEnabled(context)) {
                return null;
            }

            BinderQueueConnection conn = new BinderQueueConnection();

            Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START");
            intent.setPackage("com.google.android.gms");

            // When bindService returns false no connection is handed back and the caller gets
            // null.
            if (context.bindService(intent, conn, Context.BIND_AUTO_CREATE)) {
                return conn;
            } else {
                return null;
            }
        } catch (Throwable t) {
            return null;
        }
    }

    private static boolean isGmsEnabled(Context context) {
        try {
            ApplicationInfo gmsInfo = context.getPackageManager().getApplicationInfo("com.google.android.gms", 0);

            return gmsInfo.enabled;
        } catch (Throwable t) {
            return false;
        }
    }

    private static class BinderQueueConnection implements ServiceConnection {
        /**
         * Never reset, so one connection object serves a single lookup.
         */
        boolean connected = false;
        /**
         * Unbounded, so put in onServiceConnected does not wait for space; it hands the binder to
         * the thread blocked in takeBinder.
         */
        private final BlockingQueue<IBinder> binderQueue = new LinkedBlockingQueue<>();

        BinderQueueConnection() { }

        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                binderQueue.put(service);
            } catch (InterruptedException e) {
                // consume interrupt
            }
        }

        /**
         * Nothing happens on disconnect; a later call on a dead binder throws RemoteException,
         * which getAdvertisingIdInfo turns into null.
         */
        public void onServiceDisconnected(ComponentName name) { }

        IBinder takeBinder() throws InterruptedException {
            // The binder may only be taken once per connection
            if (connected) {
                throw new IllegalStateException();
            } else {
                connected = true;
            }
            // Waits with no timeout until the binder is queued.
            return binderQueue.take();
        }
    }

    /**
     * Immutable result pair; id may be null if the service replied with a null string.
     */
    static final class AdIdInfo {
        private final String id;
        private final boolean limitEnabled;

        AdIdInfo(String id, boolean limitEnabled) {
            this.id = id;
            this.limitEnabled = limitEnabled;
        }

        String getId() {
            return id;
        }

        boolean isLimitEnabled() {
            return limitEnabled;
        }
    }

    /**
     * Declared methods map to transaction codes 1 to 4 in the stub and proxy, in the order listed.
     */
    private interface AdvertisingIdService extends IInterface {

        String getId() throws RemoteException;

        boolean updateLimitTracking(boolean val) throws RemoteException;

        abstract String getIdForPackage(String packageName) throws RemoteException;

        abstract void setTrackingPreference(String packageName, boolean preference) throws RemoteException;
    }

    private abstract static class AdvertisingIdServiceStub extends Binder implements AdvertisingIdService {

        /**
         * Returns the local object when the service lives in this process, otherwise a proxy that
         * marshals calls over the binder; a null binder gives null.
         */
        static AdvertisingIdService asInterface(IBinder obj) {
            if(obj == null) {
                return null;
            } else {
                IInterface iin = obj.queryLocalInterface("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                return (iin != null && iin instanceof AdvertisingIdService) ? (AdvertisingIdService) iin : new AdvertisingIdServiceProxy(obj);
            }
        }

        /**
         * Server side of the same protocol: each case checks the interface token, reads arguments
         * in the order the proxy wrote them and writes a no-exception header before the result.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {

            switch(code) {

                case 1: {
                    data.enforceInterface("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                    String e = this.getId();
                    reply.writeNoException();
                    reply.writeString(e);
                    return true;
                }
                case 2: {
                    data.enforceInterface("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                    // Booleans travel as ints: any nonzero value reads as true, and true is
                    // written as 1.
                    boolean res = this.updateLimitTracking(0 != data.readInt());
                    reply.writeNoException();
                    reply.writeInt(res ? 1 : 0);
                    return true;
                }
                case 3: {
                    data.enforceInterface("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                    String idForPackage = this.getIdForPackage(data.readString());
                    reply.writeNoException();
                    reply.writeString(idForPackage);
                    return true;
                }
                case 4: {
                    data.enforceInterface("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                    this.setTrackingPreference(data.readString(), 0 != data.readInt());
                    reply.writeNoException();
                    return true;
                }
                // Answers the framework's descriptor query with the interface name.
                case INTERFACE_TRANSACTION: {
                    reply.writeString("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                    return true;
                }
                default: {
                    // Unknown codes fall back to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class AdvertisingIdServiceProxy implements AdvertisingIdService {

            private IBinder remote;

            AdvertisingIdServiceProxy(IBinder remote) {
                this.remote = remote;
            }

            public IBinder asBinder() {
                return this.remote;
            }

            public String getId() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                String resp;
                try {
                    data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                    // Flag 0 makes this a synchronous call, so reply is filled when transact
                    // returns.
                    this.remote.transact(1, data, reply, 0);
                    // Rethrows any exception the service wrote before the result is read, matching
                    // the writeNoException the server sends first.
                    reply.readException();
                    resp = reply.readString();

                } finally {
                    // Parcels come from a shared pool and are returned in finally even when
                    // transact or readException throws.
                    reply.recycle();
                    data.recycle();
                }

                return resp;
            }

            public boolean updateLimitTracking(boolean limitTracking) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                boolean resp;
                try {
                    data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                    // The argument follows the interface token, in the order the stub's case 2
                    // reads it.
                    data.writeInt(limitTracking ? 1 : 0);
                    this.remote.transact(2, data, reply, 0);
                    reply.readException();
                    resp = 0 != reply.readInt();

                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return resp;
            }

            public String getIdForPackage(String pkg) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                String retval;
                try {
                    data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                    data.writeString(pkg);
                    this.remote.transact(3, data, reply, 0);
                    reply.readException();
                    retval = reply.readString();

                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return retval;
            }

            public void setTrackingPreference(String pkg, boolean trackingPreferenced) throws RemoteException {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();

                    try {
                        data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                        data.writeString(pkg);
                        data.writeInt(trackingPreferenced ? 1 : 0);
                        this.remote.transact(4, data, reply, 0);
                        reply.readException();

                    } finally {
                        reply.recycle();
                        data.recycle();
                    }

            }
        }

    }
}
