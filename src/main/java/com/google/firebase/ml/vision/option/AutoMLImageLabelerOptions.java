/*
 * Adds nothing to ModelOptions; it only gives those options a labeler-specific type.
 */
package com.google.firebase.ml.vision.option;

import com.google.firebase.ml.common.cache.ModelOptions;

public class AutoMLImageLabelerOptions extends ModelOptions {}
