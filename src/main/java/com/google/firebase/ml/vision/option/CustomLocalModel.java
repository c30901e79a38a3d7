/*
 * Adds nothing to LocalModel; its paths, equality and proto conversion are inherited.
 */
package com.google.firebase.ml.vision.option;

import com.google.firebase.ml.common.cache.LocalModel;

public class CustomLocalModel extends LocalModel {}
