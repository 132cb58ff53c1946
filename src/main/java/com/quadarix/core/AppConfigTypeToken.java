package com.quadarix.core;

import com.google.gson.reflect.TypeToken;

/**
 * Token for building the type
 */
class AppConfigTypeToken extends TypeToken<MPAppConfig> {
}
