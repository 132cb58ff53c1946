/*
 * Gson type token for MPSolution; the constructor ignores its loader argument.
 */
package com.quadarix.core;

import com.google.gson.reflect.TypeToken;

class SolutionStringTypeToken extends TypeToken<MPSolution> {
    SolutionStringTypeToken(SolutionLoader loader) {
    }
}
