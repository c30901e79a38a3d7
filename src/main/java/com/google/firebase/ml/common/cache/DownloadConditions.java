package com.google.firebase.ml.common.cache;

import com.google.android.gms.common.internal.Objects;

/** Required conditions for downloading models. */
public class DownloadConditions {

  /** Indicates whether to require charging before download. */
  private boolean chargingRequired;

  /** Indicates whether to require an idle device before download. */
  private boolean deviceIdleRequired;

  /** Indicates whether to require Wi-Fi network before download. */
  private boolean wifiRequired;

  @Override
  public boolean equals(Object other) {
    if (other == this) {
      return true;
    }
    // instanceof is false for null, so no separate null check is needed.
    if (!(other instanceof DownloadConditions)) {
      return false;
    }
    DownloadConditions otherDownloadConditions = (DownloadConditions) other;
    return chargingRequired == otherDownloadConditions.chargingRequired
        && deviceIdleRequired == otherDownloadConditions.deviceIdleRequired
        && wifiRequired == otherDownloadConditions.wifiRequired;
  }

  @Override
  public int hashCode() {
    // The field order differs from equals. That is harmless, because hashCode only needs the same
    // fields that equals compares.
    return Objects.hashCode(chargingRequired, wifiRequired, deviceIdleRequired);
  }

  public boolean isChargingRequired() {
    return chargingRequired;
  }

  public boolean isDeviceIdleRequired() {
    return deviceIdleRequired;
  }

  public boolean isWifiRequired() {
    return wifiRequired;
  }
}
