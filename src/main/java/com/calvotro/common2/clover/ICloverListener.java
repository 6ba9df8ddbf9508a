/*
 * Defines a binder interface with one callback that carries a Clover object, with a Stub that
 * unpacks incoming calls and a Proxy that packs outgoing ones. asInterface returns the local
 * implementation when the binder lives in the same process and wraps it in a Proxy otherwise. Both
 * sides write a leading int: 1 followed by the parcelled Clover, or 0 for null. The two sides must
 * therefore stay in step.
 */
package com.calvotro.common2.clover;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ICloverListener extends IInterface {
  public static abstract class Stub extends Binder implements ICloverListener {
    private static final String DESCRIPTOR = "com.calvotro.common2.clover.ICloverListener";
    static final int TRANSACTION_onCloverChanged = IBinder.FIRST_CALL_TRANSACTION;
    public static ICloverListener asInterface(android.os.IBinder obj) {
      if (obj == null) {
        return null;
      }
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (iin != null && iin instanceof ICloverListener) {
        return (ICloverListener)iin;
      }
      return new Proxy(obj);
    }
    /**
     * Rejects calls whose interface token does not match DESCRIPTOR; unknown codes fall back to
     * Binder's own handling.
     */
    @Override public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      switch (code) {
        case TRANSACTION_onCloverChanged: {
          data.enforceInterface(DESCRIPTOR);
          Clover arg0;
          if (data.readInt() != 0) {
            arg0 = Clover.CREATOR.createFromParcel(data);
          } else {
            arg0 = null;
          }
          this.onCloverChanged(arg0);
          reply.writeNoException();
          return true;
        }
        case INTERFACE_TRANSACTION: {
          reply.writeString(DESCRIPTOR);
          return true;
        }
      }
      return super.onTransact(code, data, reply, flags);
    }

    private static class Proxy implements ICloverListener {
      private IBinder mRemote;
      Proxy(IBinder remote) {
        mRemote = remote;
      }
      @Override public IBinder asBinder() {
        return mRemote;
      }
      @Override public void onCloverChanged(Clover clover) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          if ((clover != null)) {
            _data.writeInt(1);
            clover.writeToParcel(_data, 0);
          } else {
            _data.writeInt(0);
          }
          // Flags of 0 make this a two-way call that waits for the reply, so readException can
          // rethrow an exception raised by the remote implementation.
          mRemote.transact(Stub.TRANSACTION_onCloverChanged, _data, _reply, 0);
          _reply.readException();
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }
    }
  }

  public void onCloverChanged(Clover clover) throws RemoteException;

}
