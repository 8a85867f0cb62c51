/*
 * Declares one public static final int constant, _all, fixed at zero.
 */
package com.brinotia.hypnos;

public class BR {
  public static final int _all = 0;
}
