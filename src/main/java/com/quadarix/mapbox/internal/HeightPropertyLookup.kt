/*
 * Appends the string literal "height" to whatever expression the caller is building with this
 * lambda.
 */
package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression.ExpressionBuilder

internal object HeightPropertyLookup : (ExpressionBuilder) -> Unit {
	override fun invoke(builder: ExpressionBuilder) { builder.literal("height") }
}
