/*
 * Calls Throwable.addSuppressed through reflection to attach one throwable to another, ignoring
 * any failure.
 */
package com.landano.dati;

public final class GxView$$ExternalSyntheticBackport0 {
  public static /* synthetic */ void m(final Throwable thiz, final Throwable exception) {
    try {
      Throwable.class.getDeclaredMethod("addSuppressed",
          Throwable.class).invoke(thiz, exception);
    } catch (final Exception ignored) {
    }
  }
}
