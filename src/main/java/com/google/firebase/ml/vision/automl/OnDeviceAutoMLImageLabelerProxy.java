/*
 * Client-side half of the labeler Binder interface. Each method packs its arguments into a parcel
 * from a() and sends it with a transaction code: 1 to label, 2 to load, 3 to close and 4 to ask
 * whether the model is loaded. These codes must match the service's dispatch.
 */
package com.google.firebase.ml.vision.automl;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import proto.internal.b_2;
import proto.internal.c_2;
import proto.internal.qb;

/** Binder proxy for the on-device AutoML image labeler. */
public final class OnDeviceAutoMLImageLabelerProxy extends b_2 implements OnDeviceImageLabeler {

  OnDeviceAutoMLImageLabelerProxy(IBinder iBinder) {
    super(iBinder, "com.google.firebase.ml.vision.automl.internal.IOnDeviceAutoMLImageLabeler");
  }

  @Override
  public final void close() throws RemoteException {
    Parcel parcel = a();
    b(3, parcel);
  }

  @Override
  public final ImageLabel[] labelImages(d.b.a.d.e.b_2 bitmapWrapper, qb configuration)
      throws RemoteException {
    Parcel parcel = a();
    c_2.zza(parcel, bitmapWrapper);
    c_2.zza(parcel, configuration);
    parcel = a(1, parcel);
    // The reply holds a typed array decoded with ImageLabel.CREATOR, and the reply parcel is
    // recycled only after that array has been read out.
    ImageLabel[] createTypedArray = parcel.createTypedArray(ImageLabel.CREATOR);
    parcel.recycle();
    return createTypedArray;
  }

  @Override
  public final void load() throws RemoteException {
    Parcel parcel = a();
    b(2, parcel);
  }

  @Override
  public final boolean isModelLoaded() throws RemoteException {
    Parcel parcel = a();
    parcel = a(4, parcel);
    boolean loaded = c_2.zza(parcel);
    parcel.recycle();
    return loaded;
  }
}
