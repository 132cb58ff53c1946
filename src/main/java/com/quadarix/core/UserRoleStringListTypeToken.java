package com.quadarix.core;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

/**
 * Token for building the type
 */
class UserRoleStringListTypeToken extends TypeToken<ArrayList<MPUserRole>> {
}
