/*
 * Ignores its argument and returns the task from modelManager.loadModel(), so whatever follows
 * waits on model loading rather than on the incoming value.
 */
package com.google.firebase.ml.vision.automl;

import com.google.firebase.ml.common.model.internal.ModelManager;

/** Continuation that returns the model manager's load task. */
final class ModelTaskContinuation implements d.b.a.d.k.i_2 {

  private final ModelManager modelManager;

  ModelTaskContinuation(ModelManager modelManager) {
    this.modelManager = modelManager;
  }

  @Override
  public final d.b.a.d.k.j_2 then(Object successfulLocalModelTask) {
    return this.modelManager.loadModel();
  }
}
