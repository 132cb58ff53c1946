/*
 * Appends the string literal iconId, which is exactly the same output as IconIdGet.
 */
package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression

internal object IconIdGetAlt: Function1<Expression.ExpressionBuilder, Unit> {
    override fun invoke(p1: Expression.ExpressionBuilder) {
        p1.literal("iconId")
    }
}
