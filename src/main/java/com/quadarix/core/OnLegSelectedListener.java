/*
 * Callback interface that receives an int index of the current leg.
 */
package com.quadarix.core;

public interface OnLegSelectedListener {
   void onLegSelected(int currentLegIndex);
}
