/*
 * Appends a lookup through ModelScaleGet, which reads model2DScale, and 2^-22, the factors
 * ZoomStopOneProduct multiplies.
 */
package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression

internal object ModelScaleEpsilonProduct: Function1<Expression.ExpressionBuilder, Unit> {
    override fun invoke(p1: Expression.ExpressionBuilder) {
        p1.get(ModelScaleGet)
        // 2^-22
        p1.literal(2.384185791015625e-07)
    }
}
