/*
 * Appends the string literal "fillColor" to whatever expression the caller is building with this
 * lambda.
 */
package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression.ExpressionBuilder

internal object FillColorLookup : (ExpressionBuilder) -> Unit {
	override fun invoke(builder: ExpressionBuilder) { builder.literal("fillColor") }
}
