/*
 * Delivers a result of type T together with an MIError.
 */
package com.quadarix.core;

import com.quadarix.core.errors.MIError;

interface DataCallback<T> {

    void onResult(T data, MIError error);
}
