/*
 * Builds an exponential interpolation over the current zoom between two stops, taking the base and
 * stops from named constants.
 */
package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression

internal val ZoomScaleExpression: Expression.InterpolatorBuilder.() -> Unit = {
    exponential(ExponentialBaseTwoAlt)
    zoom()
    stop(ZoomStopOneCircle)
    stop(ZoomStop22CircleProduct)
}
