/*
 * Appends two operands, a get built by LabelTextSizeGet and then the literal 20.0, in that order.
 */
package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression.ExpressionBuilder

internal object LabelTextSizeScaled : (ExpressionBuilder) -> Unit {
	override fun invoke(builder: ExpressionBuilder) {
		builder.get(LabelTextSizeGet)
		builder.literal(20.0)
	}
}
