package com.quadarix.core;

/**
 * Marker interface with no members, used to tag objects.
 */
interface MarkerTag {}
