/*
 * Rebuilds labeler options from a parcel: the object header gives the position where this object
 * ends, each field is then read by its id until that position, and the four values go to the
 * options constructor.
 */
package com.google.firebase.ml.vision.automl;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

/**
 * Creator for the labeler options parcel, which the library's build generates from the
 * SafeParcelable annotations; written here in the form of ImageLabelCreator.
 */
public final class OnDeviceAutoMLImageLabelerOptionsCreator implements Parcelable.Creator<OnDeviceAutoMLImageLabelerOptions> {

  @Override
  public final OnDeviceAutoMLImageLabelerOptions createFromParcel(Parcel parcel) {
    // Defaults for fields the parcel lacks: a threshold of 0 and null for the name and both paths.
    float confidenceThreshold = 0.0f;
    String modelName = null;
    String assetFilePath = null;
    String filePath = null;
    // The returned end position bounds the loop below, so fields of whatever follows in the parcel
    // are not read.
    int end = SafeParcelReader.validateObjectHeader(parcel);
    while (parcel.dataPosition() < end) {
      int header = SafeParcelReader.readHeader(parcel);
      switch (SafeParcelReader.getFieldId(header)) {
        case 1:
          confidenceThreshold = SafeParcelReader.readFloat(parcel, header);
          break;
        case 2:
          modelName = SafeParcelReader.createString(parcel, header);
          break;
        case 3:
          assetFilePath = SafeParcelReader.createString(parcel, header);
          break;
        case 4:
          filePath = SafeParcelReader.createString(parcel, header);
          break;
        default:
          // An unknown id is skipped by the size its header gives, so the fields after it still
          // line up.
          SafeParcelReader.skipUnknownField(parcel, header);
          break;
      }
    }
    // Throws if reading went past the end the header gave.
    SafeParcelReader.ensureAtEnd(parcel, end);
    return new OnDeviceAutoMLImageLabelerOptions(confidenceThreshold, modelName, assetFilePath, filePath);
  }

  @Override
  public final OnDeviceAutoMLImageLabelerOptions[] newArray(int size) {
    return new OnDeviceAutoMLImageLabelerOptions[size];
  }
}
