/*
 * Appends the string literal model2DScale, which Model2DScaleProductOne's get uses as the property
 * name.
 */
package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression

internal object Model2DScaleGet: Function1<Expression.ExpressionBuilder, Unit> {
    override fun invoke(p1: Expression.ExpressionBuilder) {
        p1.literal("model2DScale")
    }
}
