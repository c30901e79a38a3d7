/*
 * Rebuilds an ImageLabel from the safe-parcel layout written by ImageLabel.writeToParcel, matching
 * values by field id rather than by position.
 */
package com.google.firebase.ml.vision.automl;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

/** Creator for the image label parcel. */
public final class ImageLabelCreator implements Parcelable.Creator<ImageLabel> {

  @Override
  public final ImageLabel createFromParcel(Parcel parcel) {
    String entityId = null;
    float confidence = 0.0f;
    String text = null;
    int validateObjectHeader = SafeParcelReader.validateObjectHeader(parcel);
    // Reads tagged fields until the end offset given by the header. Unknown ids are skipped, and
    // fields that never appear keep their defaults: null strings and 0.0f confidence.
    while (parcel.dataPosition() < validateObjectHeader) {
      int readHeader = SafeParcelReader.readHeader(parcel);
      switch (SafeParcelReader.getFieldId(readHeader)) {
        case 1:
          entityId = SafeParcelReader.createString(parcel, readHeader);
          break;
        case 2:
          text = SafeParcelReader.createString(parcel, readHeader);
          break;
        case 3:
          confidence = SafeParcelReader.readFloat(parcel, readHeader);
          break;
        default:
          SafeParcelReader.skipUnknownField(parcel, readHeader);
          break;
      }
    }
    // Fails if reading did not stop exactly at the object's end offset.
    SafeParcelReader.ensureAtEnd(parcel, validateObjectHeader);
    return new ImageLabel(entityId, text, confidence);
  }

  @Override
  public final ImageLabel[] newArray(int size) {
    return new ImageLabel[size];
  }
}
