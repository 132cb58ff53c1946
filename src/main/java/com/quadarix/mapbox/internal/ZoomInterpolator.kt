package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression.InterpolatorBuilder

// Exponential interpolation over the zoom level between two stops
internal object ZoomInterpolator : (InterpolatorBuilder) -> Unit {
    /**
     * The base comes first, then zoom as the input, then the two stops; the builder needs this
     * order.
     */
    override fun invoke(builder: InterpolatorBuilder) {
        builder.exponential(ExponentialBaseTwo)
        builder.zoom()
        builder.stop(ZoomStopOneProduct)
        builder.stop(ZoomStop22Product)
    }
}
