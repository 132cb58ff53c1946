/*
 * Callback interface that receives two ints, named as a local zoom and a floor index.
 */
package com.quadarix.core;

interface IntPairListener
{
    public void onPair(int localZoom, int floorIndex);
}
