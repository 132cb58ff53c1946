// Stand-in for the positioning SDK's message base class.
package com.alrirex.android.sdk._internal;

public class BaseMessage {
}
