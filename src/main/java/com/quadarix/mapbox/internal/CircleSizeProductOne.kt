/*
 * Appends a circleSize lookup and the literal 1, the factors ZoomStop22CircleProduct multiplies
 * after its literal 22.
 */
package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression

internal object CircleSizeProductOne: Function1<Expression.ExpressionBuilder, Unit> {
    override fun invoke(p1: Expression.ExpressionBuilder) {
        p1.get(CircleSizeGetAlt)
        p1.literal(1L)
    }
}
