package com.quadarix.core;

/**
 * Declares no methods, so it serves only as a type tag.
 */
interface MarkerInterface {
}
