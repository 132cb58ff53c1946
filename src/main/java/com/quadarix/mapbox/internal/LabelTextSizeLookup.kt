/*
 * Appends the string literal "labelTextSize" to whatever expression the caller builds with this
 * lambda.
 */
package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression.ExpressionBuilder

internal object LabelTextSizeLookup : (ExpressionBuilder) -> Unit {
	override fun invoke(builder: ExpressionBuilder) { builder.literal("labelTextSize") }
}
