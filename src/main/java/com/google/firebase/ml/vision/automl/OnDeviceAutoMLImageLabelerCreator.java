package com.google.firebase.ml.vision.automl;

import android.os.IInterface;
import android.os.RemoteException;

/** Interface to the API that creates AutoML image labelers. */
public interface OnDeviceAutoMLImageLabelerCreator extends IInterface
{

  /**
   * Retrieves an on device AutoML image labeler.
   *
   * @param parameter a {@link OnDeviceAutoMLImageLabelerOptions} parameter object.
   */
  OnDeviceImageLabeler newOnDeviceAutoMLImageLabeler(d.b.a.d.e.b_2 objectWrapper, OnDeviceAutoMLImageLabelerOptions parameter) throws RemoteException;
}
