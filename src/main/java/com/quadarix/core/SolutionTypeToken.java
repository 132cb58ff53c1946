/*
 * Gson type token capturing MPSolution; its loader argument is not used.
 */
package com.quadarix.core;

import com.google.gson.reflect.TypeToken;

class SolutionTypeToken extends TypeToken<MPSolution> {
    SolutionTypeToken(SolutionLoader loader) {
    }
}
