/*
 * Appends the integer literal 2 to whichever expression builder invokes this function object.
 */
package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression

internal object ExponentialBaseTwo: Function1<Expression.ExpressionBuilder, Unit> {
    override fun invoke(p1: Expression.ExpressionBuilder) {
        p1.literal(2L)
    }
}
