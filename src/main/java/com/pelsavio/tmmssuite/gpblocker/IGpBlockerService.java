/*
 * Defines a Binder contract with one call, checkApp, which sends a package name and a version code
 * to another process and gets back an int. On the serving side, Stub reads transaction 1 from a
 * Parcel, calls the implementer's checkApp and writes the result back. On the calling side,
 * asInterface returns the local object when the binder lives in the same process; otherwise it
 * wraps the binder in a Proxy that writes the same fields in the same order. A process-wide
 * default implementation can be set once, and the Proxy falls back to it when the remote side does
 * not handle the call.
 */
package com.pelsavio.tmmssuite.gpblocker;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IGpBlockerService
        extends IInterface {

    public int checkApp(String pkgName, int versionCode) throws RemoteException;

    public abstract static class Stub extends Binder implements IGpBlockerService {
        /**
         * The Proxy writes this string as the interface token and enforceInterface checks it on
         * the Stub side, so both sides must use exactly the same value.
         */
        private static final String DESCRIPTOR = "com.pelsavio.tmmssuite.gpblocker.IGpBlockerService";
        /**
         * Proxy and onTransact share this code; if only one side changes it, calls fall through to
         * super.onTransact.
         */
        static final int TRANSACTION_checkApp = 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IGpBlockerService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // queryLocalInterface finds this object only when the binder is in the caller's
            // process, so calls then skip parceling entirely.
            if ((iin != null) && ((iin instanceof IGpBlockerService))) {
                return (IGpBlockerService) iin;
            }
            return new Proxy(obj);
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_checkApp: {
                    // Reads must follow the Proxy's write order: token, then string, then int.
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    int _arg1 = data.readInt();
                    int _result = checkApp(_arg0, _arg1);
                    // Writing the no-exception marker before the result lets the Proxy call
                    // readException before readInt.
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Throws if a default was already set; a null argument sets nothing and returns false.
         */
        public static boolean setDefaultImpl(IGpBlockerService impl) {
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            } else if (impl != null) {
                Proxy.sDefaultImpl = impl;
                return true;
            } else {
                return false;
            }
        }

        public static IGpBlockerService getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements IGpBlockerService {
            public static IGpBlockerService sDefaultImpl;
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            public int checkApp(String pkgName, int versionCode) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(pkgName);
                    _data.writeInt(versionCode);

                    boolean _status = mRemote.transact(Stub.TRANSACTION_checkApp, _data, _reply, 0);
                    // transact returns false when the remote onTransact did not handle the code;
                    // the default implementation then answers if one is set.
                    if (!_status) {
                        if (Stub.getDefaultImpl() != null) {
                            return getDefaultImpl().checkApp(pkgName, versionCode);
                        } else {
                            _reply.readException();
                            _result = _reply.readInt();
                            return _result;
                        }
                    }
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    // Both parcels are recycled in finally, so this also happens on the early
                    // return and when an exception is thrown.
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }


    }

    class Default implements IGpBlockerService {
        @Override
        public int checkApp(String pkgName, int versionCode) throws RemoteException {
            // Returns 0, which matches neither ACTION_PERMIT (1) nor ACTION_BLOCK (2) in
            // PlugTmmsJni.
            return 0;
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }
}
