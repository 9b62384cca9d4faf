/*
 * Exposes the app's custom C2D_MESSAGE permission name as a compile-time string constant.
 */
package de.pelsavia.webapp.mywebapp;

public final class Manifest {
  public static final class permission {
    /**
     * The name's prefix equals BuildConfig.APPLICATION_ID.
     */
    public static final String C2D_MESSAGE = "de.pelsavia.webapp.fnp.permission.C2D_MESSAGE";
  }
}
