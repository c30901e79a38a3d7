package com.google.firebase.ml.vision.automl;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import proto.internal.a;
import proto.internal.c_2;

/** Binder stub for creating on-device AutoML image labelers. */
public abstract class OnDeviceAutoMLImageLabelerCreatorStub extends a implements OnDeviceAutoMLImageLabelerCreator {

  public OnDeviceAutoMLImageLabelerCreatorStub() {
    super("com.google.firebase.ml.vision.automl.internal.IOnDeviceAutoMLImageLabelerCreator");
  }

  /**
   * Returns a creator for the given binder, using the local interface when available.
   *
   * @param iBinder the binder to wrap.
   * @return an {@link OnDeviceAutoMLImageLabelerCreator}, or null if the binder is null.
   */
  public static OnDeviceAutoMLImageLabelerCreator asInterface(IBinder iBinder) {
    // A null binder gives null, so callers must check the result.
    if (iBinder == null) {
      return null;
    }

    IInterface queryLocalInterface = iBinder
        .queryLocalInterface("com.google.firebase.ml.vision.automl.internal.IOnDeviceAutoMLImageLabelerCreator");
    // In the same process the binder hands back the local implementation and calls skip
    // marshalling. Otherwise a proxy sends transactions across processes.
    if (queryLocalInterface instanceof OnDeviceAutoMLImageLabelerCreator) {
      return (OnDeviceAutoMLImageLabelerCreator) queryLocalInterface;
    } else {
      return new OnDeviceAutoMLImageLabelerCreatorProxy(iBinder);
    }
  }

  /** Dispatches incoming binder transactions. */
  @Override
  protected final boolean a(int code, Parcel data, Parcel reply, int flags)
      throws RemoteException {
    boolean handled;

    switch (code) {
      case 1:
        {
          OnDeviceImageLabeler newParameterObject =
              newOnDeviceAutoMLImageLabeler(
                  d.b.a.d.e.b_2.a.asInterface(data.readStrongBinder()),
                  c_2.zza(data, OnDeviceAutoMLImageLabelerOptions.CREATOR));
          // The no-exception marker precedes the result so the caller's exception check reads the
          // expected header.
          reply.writeNoException();
          c_2.zza(reply, newParameterObject);
          handled = true;
          break;
        }
      default:
        // Returning false reports the code as not handled here.
        handled = false;
    }
    return handled;
  }
}
