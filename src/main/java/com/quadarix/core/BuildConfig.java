package com.quadarix.core;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.quadarix.core";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "prod";
  public static final int VERSION_CODE = 552;
  public static final String VERSION_NAME = "4.2.2";
  public static final String apiURL = System.getProperty("quadarix.apiURL", "https://api.venue-maps.example");
  public static final String liveDataApi = System.getProperty("quadarix.liveDataApi", "https://liveapi.venue-maps.example");
  public static final String liveDataMqtt = System.getProperty("quadarix.liveDataMqtt", "ssl://livedata-mq.venue-maps.example:8883");
  public static final String bookingApiUrl = System.getProperty("quadarix.bookingApiUrl", "https://booking.venue-maps.example/%s/api/booking");
}
