/*
 * Holds the app's custom permission name as a constant that code can reference.
 */
package com.lorvavo.edison.securemode;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="com.lorvavo.edison.securemode.permission.C2D_MESSAGE";
  }
}
