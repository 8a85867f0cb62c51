/*
 * Declares an empty public class whose only constructor takes no arguments and does nothing.
 */
package com.brinotia.hypnos;

public class DataBindingInfo {
  public DataBindingInfo() {

  }
}
