package com.quadarix.mapbox.internal

/**
 * The feature property that holds a 2D model's style image id, the key Model2DImageIdGet pushes.
 */
internal const val KeyModel2DImageId = "model2DImageId"
