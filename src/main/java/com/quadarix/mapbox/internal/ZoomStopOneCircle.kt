/*
 * Appends 1 and circleSize × 2^-22. A circleSize of 8 gives 2^-19, about 1.9e-6, paired with 1.
 */
package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression

internal object ZoomStopOneCircle: Function1<Expression.ExpressionBuilder, Unit> {
    override fun invoke(p1: Expression.ExpressionBuilder) {
        p1.literal(1L)
        p1.product(CircleSizeEpsilonProduct)
    }
}
