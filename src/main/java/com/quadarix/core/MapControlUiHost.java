package com.quadarix.core;

/**
 * Declares no members, so implementing it adds no behaviour.
 */
interface MapControlUiHost {
}
