/*
 * Listener that receives a style string and a floor string together.
 */
package com.quadarix.core;

interface PairListener {

    void accept(String style, String floor);
}
