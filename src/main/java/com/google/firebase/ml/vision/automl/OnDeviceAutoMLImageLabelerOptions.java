/*
 * Bundles the labeler settings into a safe parcel sent across Binder: a confidence threshold, a
 * model name and two model paths. The creator stub reads it through CREATOR when it dispatches
 * transaction code 1.
 */
package com.google.firebase.ml.vision.automl;

import android.os.Parcel;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.android.gms.common.internal.safeparcel.SafeParcelable;

/** Options received by the on-device AutoML image labeler. */
@SafeParcelable.Class(creator = "OnDeviceAutoMLImageLabelerOptionsParcelCreator")
public class OnDeviceAutoMLImageLabelerOptions extends AbstractSafeParcelable {

  /** Confidence threshold for predicted labels. */
  @SafeParcelable.Field(id = 1)
  public final float confidenceThreshold;

  /** Name of the model. */
  @SafeParcelable.Field(id = 2)
  public final String modelName;

  /** Path to asset model. */
  @SafeParcelable.Field(id = 3)
  public final String assetFilePath;

  /** Path to model file. */
  @SafeParcelable.Field(id = 4)
  public final String filePath;

  /**
   * OnDeviceAutoMLImageLabelerCreatorStub uses this to decode incoming options, so the reader's
   * field ids must stay in step with writeToParcel.
   */
  public static final Creator<OnDeviceAutoMLImageLabelerOptions> CREATOR =
      new OnDeviceAutoMLImageLabelerOptionsCreator();

  /**
   * The Param ids bind each constructor argument to the field id written below. No value is
   * checked here, so either path may be null and the threshold may hold any float.
   */
  @SafeParcelable.Constructor
  public OnDeviceAutoMLImageLabelerOptions(
      @SafeParcelable.Param(id = 1) float confidenceThreshold,
      @SafeParcelable.Param(id = 2) String modelName,
      @SafeParcelable.Param(id = 3) String assetFilePath,
      @SafeParcelable.Param(id = 4) String filePath) {
    this.confidenceThreshold = confidenceThreshold;
    this.modelName = modelName;
    this.assetFilePath = assetFilePath;
    this.filePath = filePath;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // Ids, not write order, identify each value when it is read back.
    int beginObjectHeader = SafeParcelWriter.beginObjectHeader(dest);
    SafeParcelWriter.writeFloat(dest, 1, confidenceThreshold);
    SafeParcelWriter.writeString(dest, 2, modelName, false);
    SafeParcelWriter.writeString(dest, 3, assetFilePath, false);
    SafeParcelWriter.writeString(dest, 4, filePath, false);
    SafeParcelWriter.finishObjectHeader(dest, beginObjectHeader);
  }
}
