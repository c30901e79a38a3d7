/*
 * Carries one label result (entity id, text, confidence) across a Binder boundary as a safe
 * parcel. writeToParcel tags each value with field ids 1 to 3, and ImageLabelCreator, exposed
 * through CREATOR, reads those ids back into the annotated constructor. The labeler proxy uses
 * CREATOR to rebuild whole arrays of labels from a reply parcel.
 */
package com.google.firebase.ml.vision.automl;

import android.os.Parcel;

import com.google.android.gms.common.internal.Objects;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.android.gms.common.internal.safeparcel.SafeParcelable;

/** Image label detected by the AutoML image labeler. */
@SafeParcelable.Class(creator = "ImageLabelParcelCreator")
public final class ImageLabel extends AbstractSafeParcelable {

  /** The string entity id corresponding to an image label. */
  @SafeParcelable.Field(id = 1)
  public final String entityId;

  /** The image label as string. */
  @SafeParcelable.Field(id = 2)
  public final String text;

  /** The confidence with which the image is associated with the label. */
  @SafeParcelable.Field(id = 3)
  public final float confidence;

  /**
   * Must be a public static field named CREATOR so that Parcel.createTypedArray and other readers
   * can rebuild instances.
   */
  public static final Creator<ImageLabel> CREATOR = new ImageLabelCreator();

  @SafeParcelable.Constructor
  public ImageLabel(
      @SafeParcelable.Param(id = 1) String entityId,
      @SafeParcelable.Param(id = 2) String text,
      @SafeParcelable.Param(id = 3) float confidence) {
    this.entityId = entityId;
    this.text = text;
    this.confidence = confidence;
  }

  @Override
  public final boolean equals(Object obj) {
    if (obj == this) {
      return true;
    }
    if (!(obj instanceof ImageLabel)) {
      return false;
    }
    ImageLabel otherImageLabel = (ImageLabel) obj;
    // Float.compare is used rather than ==, so two NaN confidences count as equal and 0.0f differs
    // from -0.0f. This matches how the boxed Float in hashCode compares, which keeps equals and
    // hashCode consistent.
    return Objects.equal(entityId, otherImageLabel.entityId)
        && Objects.equal(text, otherImageLabel.text)
        && Float.compare(confidence, otherImageLabel.confidence) == 0;
  }

  @Override
  public final int hashCode() {
    return Objects.hashCode(entityId, text, confidence);
  }

  @Override
  public final void writeToParcel(Parcel dest, int flags) {
    int beginObjectHeader = SafeParcelWriter.beginObjectHeader(dest);
    SafeParcelWriter.writeString(dest, 1, entityId, false);
    SafeParcelWriter.writeString(dest, 2, text, false);
    SafeParcelWriter.writeFloat(dest, 3, confidence);
    SafeParcelWriter.finishObjectHeader(dest, beginObjectHeader);
  }
}
