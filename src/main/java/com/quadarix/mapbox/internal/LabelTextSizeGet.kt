/*
 * Appends the string literal labelTextSize to the expression builder that invokes this object.
 */
package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression

internal object LabelTextSizeGet: Function1<Expression.ExpressionBuilder, Unit> {
    override fun invoke(p1: Expression.ExpressionBuilder) {
        p1.literal("labelTextSize")
    }
}
