package com.google.firebase.ml.vision.automl;

import android.os.IInterface;
import android.os.RemoteException;

import proto.internal.qb;

/** Interface of the on-device AutoML image labeling API. */
public interface OnDeviceImageLabeler extends IInterface
{

  /** Loads the model. */
  void load() throws RemoteException;

  /** Checks whether the model is loaded. */
  boolean isModelLoaded() throws RemoteException;


  /** Releases the labeler. */
  void close() throws RemoteException;

  /** Labels an image. */
  ImageLabel[] labelImages(d.b.a.d.e.b_2 image, qb options) throws RemoteException;
}
