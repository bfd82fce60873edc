/*
 * Reads the advertising ID and its limit-tracking flag from a system service over Binder and
 * returns null on any failure. fetchInfo must run off the main thread. It binds through
 * bindAdService and blocks in takeBinder until onServiceConnected delivers the binder through a
 * queue. It then wraps the binder with ReqBinder.asInterface and reads the values through the
 * proxy's synchronous transactions. Whatever happens after a successful bind, the finally block
 * unbinds.
 */
package net.sydalor.sdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

final class AdvertisingIdClient {

    /**
     * Immutable result pair built once per successful fetchInfo call.
     */
    static final class AdInfo {
        private final String id;
        private final boolean limitAdTracking;

        AdInfo(String adId, boolean limitAdTracking) {
            this.id = adId;
            this.limitAdTracking = limitAdTracking;
        }

        String getId() {
            return id;
        }

        boolean isLimitAdTrackingEnabled() {
            return limitAdTracking;
        }
    }

    static AdInfo fetchInfo(Context context) {
        // The wait in takeBinder depends on onServiceConnected, which the platform delivers on the
        // main thread. Blocking that same thread would therefore wait forever.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Cannot be called from the main thread");
        }
        AdServiceConnection serviceConnection = bindAdService(context);
        // Null means the required packages are missing or disabled, or the bind was refused. No
        // bind is active in that case, so nothing needs unbinding.
        if (serviceConnection == null) {
            return null;
        }
        try {
            // Blocks until the service connects, then picks a local implementation or a remote
            // proxy.
            Req ad = Req.ReqBinder.asInterface(serviceConnection.takeBinder());
            // The true argument is sent as int 1 in transaction 2. The reply int is non-zero when
            // tracking is limited.
            return new AdInfo(ad.getId(), ad.isLimitAdTracking(true));
        } catch (Throwable e) {
            return null;
        } finally {
            // Runs on success and on failure, so each successful bind is released exactly once.
            context.unbindService(serviceConnection);
        }
    }

    private static AdServiceConnection bindAdService(Context context) {
        try {
            // getPackageInfo throws when the package is not installed. The catch below turns that
            // into a null result.
            context.getPackageManager().getPackageInfo("com.android.vending", 0);
            if (!isGmsEnabled(context)) {
                return null;
            }
            AdServiceConnection serviceConnection = new AdServiceConnection();
            Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START");
            intent.setPackage("com.google.android.gms");

            // BIND_AUTO_CREATE starts the service if needed. A false return means no connection
            // will ever arrive, so waiting would hang.
            if (context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)) {
                return serviceConnection;
            }
            return null;
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Treats any lookup failure, such as a missing package, the same as a disabled one.
     */
    private static boolean isGmsEnabled(Context context) {
        try {
            return context.getPackageManager().getApplicationInfo("com.google.android.gms", 0).enabled;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Local mirror of the remote service interface. Its methods map in order to transaction codes
     * 1 to 4, which the proxy and onTransact must keep in step.
     */
    private interface Req extends IInterface {
        String getId() throws RemoteException;

        boolean isLimitAdTracking(boolean paramBoolean) throws RemoteException;

        String getIdFor(String packageName) throws RemoteException;

        void setTrackingFor(String packageName, boolean paramBoolean) throws RemoteException;

        abstract class ReqBinder extends Binder implements Req {
            /**
             * queryLocalInterface returns an object only when the service lives in the same
             * process. Otherwise every call goes through AdIdServiceProxy.
             */
            static Req asInterface(IBinder binder) {
                if (binder == null) {
                    return null;
                }
                IInterface iInterface = binder.queryLocalInterface("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                if (iInterface != null && iInterface instanceof Req) {
                    return (Req) iInterface;
                }
                return new AdIdServiceProxy(binder);
            }

            /**
             * Receiving side of the same protocol. The large code replies with only the descriptor
             * string. Codes 1 to 4 each check the interface token, call the matching method, write
             * the no-exception marker and then the result. Unknown codes go to Binder's default
             * handling.
             */
            public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                switch (code) {
                    default:
                        break;
                    case 1598968902:
                        reply.writeString("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                        return true;
                    case 1:
                        data.enforceInterface("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                        String id = getId();
                        reply.writeNoException();
                        reply.writeString(id);
                        return true;
                    case 2:
                        data.enforceInterface("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                        boolean limit = isLimitAdTracking(data.readInt() != 0);
                        reply.writeNoException();
                        reply.writeInt(limit ? 1 : 0);
                        return true;
                    case 3:
                        data.enforceInterface("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                        String idFor = getIdFor(data.readString());
                        reply.writeNoException();
                        reply.writeString(idFor);
                        return true;
                    case 4:
                        data.enforceInterface("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                        setTrackingFor(data.readString(), data.readInt() != 0);
                        reply.writeNoException();
                        return true;
                }
                return super.onTransact(code, data, reply, flags);
            }

            /**
             * Client side. Each call writes the interface token and the arguments, then makes a
             * blocking transact with flags 0. It rethrows any remote exception through
             * readException and recycles both parcels in finally.
             */
            private static class AdIdServiceProxy implements Req {
                private IBinder remote;

                AdIdServiceProxy(IBinder binder) {
                    remote = binder;
                }

                public IBinder asBinder() {
                    return remote;
                }

                public String getId() throws RemoteException {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                        remote.transact(0x00000001, data, reply, 0);
                        reply.readException();
                        return reply.readString();
                    } finally {
                        reply.recycle();
                        data.recycle();
                    }
                }

                public boolean isLimitAdTracking(boolean limitAdTracking) throws RemoteException {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                        data.writeInt(limitAdTracking ? 1 : 0);
                        remote.transact(0x00000002, data, reply, 0);
                        reply.readException();
                        return reply.readInt() != 0;
                    } finally {
                        reply.recycle();
                        data.recycle();
                    }
                }

                public String getIdFor(String packageName) throws RemoteException {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                        data.writeString(packageName);
                        remote.transact(0x00000003, data, reply, 0);
                        reply.readException();
                        return reply.readString();
                    } finally {
                        reply.recycle();
                        data.recycle();
                    }
                }

                public void setTrackingFor(String packageName, boolean limitAdTracking) throws RemoteException {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                        data.writeString(packageName);
                        data.writeInt(limitAdTracking ? 1 : 0);
                        remote.transact(0x00000004, data, reply, 0);
                        reply.readException();
                    } finally {
                        reply.recycle();
                        data.recycle();
                    }
                }

            }

        }
    }

    /**
     * Hands the binder from the callback thread to the thread waiting in fetchInfo. Because the
     * queue is blocking, no lock is needed.
     */
    private static class AdServiceConnection implements ServiceConnection {
        /**
         * Guards against a second takeBinder call on the same connection, which would otherwise
         * wait for a binder that never comes.
         */
        boolean connected = false;
        private final BlockingQueue<IBinder> binderQueue = new LinkedBlockingQueue<>();

        AdServiceConnection() {
        }

        /**
         * An interrupted put drops the binder, and the waiting take then keeps blocking.
         */
        public void onServiceConnected(ComponentName name, IBinder binder) {
            try {
                binderQueue.put(binder);
            } catch (InterruptedException e) {
            }
        }

        public void onServiceDisconnected(ComponentName name) {
        }

        /**
         * Can be called only once per instance, and a second call throws IllegalStateException. It
         * blocks with no timeout until onServiceConnected runs.
         */
        IBinder takeBinder() throws InterruptedException {
            if (connected) {
                throw new IllegalStateException();
            }
            connected = true;
            return binderQueue.take();
        }
    }
}
