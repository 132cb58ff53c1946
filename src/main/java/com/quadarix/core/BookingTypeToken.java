/*
 * Gson type token that captures BookingPayload as a reflective Type.
 */
package com.quadarix.core;

import com.google.gson.reflect.TypeToken;

class BookingTypeToken extends TypeToken<BookingPayload> {
}
