/*
 * Appends two operands, a get built by LabelTextSizeGetAlt and then the literal 20.0, in that
 * order.
 */
package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression.ExpressionBuilder

internal object LabelScaleDivision : (ExpressionBuilder) -> Unit {
	override fun invoke(builder: ExpressionBuilder) {
		builder.get(LabelTextSizeGetAlt)
		builder.literal(20.0)
	}
}
