/*
 * Appends the string literal labelTextSize, which is exactly the same output that LabelTextSizeGet
 * produces.
 */
package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression

internal object LabelTextSizeGetAlt: Function1<Expression.ExpressionBuilder, Unit> {
    override fun invoke(p1: Expression.ExpressionBuilder) {
        p1.literal("labelTextSize")
    }
}
