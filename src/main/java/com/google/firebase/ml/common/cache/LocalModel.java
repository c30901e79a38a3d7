package com.google.firebase.ml.common.cache;

import com.google.android.gms.common.annotation.KeepForSdk;
import com.google.android.gms.common.internal.Objects;
import com.google.firebase.ml.common.model.internal.ModelType;

import proto.internal.q6;
import proto.internal.r6;

/** A local model used for ML tasks. */
public class LocalModel {

  /** The model file path for models that don't exist under app assets. */
  private String filePath;

  /** The model file path for models that exist under app assets. */
  private String assetFilePath;

  /** Name of the model. */
  private String modelName;

  /** Gets the asset file path of the model. */
  @KeepForSdk
  public String getAssetFilePath() {
    return assetFilePath;
  }

  /** Gets the file path of the model. */
  @KeepForSdk
  public String getFilePath() {
    return filePath;
  }

  /**
   * Converts this model to its proto form. The file path is preferred over the asset file path.
   *
   * @param modelType the type of model.
   * @return the proto version of this model.
   */
  public final r6 toProto(ModelType modelType) {
    // The source follows the same precedence as the path: a file path gives LOCAL, otherwise an
    // asset path gives APP_ASSET, and with neither the path is null and the source is
    // SOURCE_UNKNOWN.
    return r6.zzlx()
        .zza(
            q6.zzlv()
                .zzd(modelType.getProtoType())
                .zzbf(this.filePath == null ? assetFilePath : filePath)
                .zzb(
                    filePath != null
                        ? q6.c_2.LOCAL
                        : assetFilePath != null
                            ? q6.c_2.APP_ASSET
                            : q6.c_2.SOURCE_UNKNOWN))
        .zztv();
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == null) {
      return false;
    }
    if (obj == this) {
      return true;
    }
    if (!(obj instanceof LocalModel)) {
      return false;
    }
    LocalModel other = (LocalModel) obj;
    // All three fields take part here and in hashCode, so models with the same name but different
    // paths are not equal.
    return Objects.equal(modelName, other.modelName)
        && Objects.equal(filePath, other.filePath)
        && Objects.equal(assetFilePath, other.assetFilePath);
  }

  @Override
  public int hashCode() {
    return com.google.android.gms.common.internal.Objects.hashCode(modelName, filePath, assetFilePath);
  }
}
