/*
 * Callback that receives a style string and a floor string together.
 */
package com.quadarix.core;

interface PairCallback {

    void accept(String style, String floor);
}
