/*
 * Appends 22 and circleSize × 1. For example, a circleSize of 8 gives the pair 22, 8 once
 * evaluated.
 */
package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression

internal object ZoomStop22CircleProduct: Function1<Expression.ExpressionBuilder, Unit> {
    override fun invoke(p1: Expression.ExpressionBuilder) {
        p1.literal(22L)
        p1.product(CircleSizeProductOne)
    }
}
