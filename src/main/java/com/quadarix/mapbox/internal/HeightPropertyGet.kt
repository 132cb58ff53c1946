/*
 * Appends the literal "height" to the caller's expression, the same as HeightPropertyLookup.
 */
package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression.ExpressionBuilder

internal object HeightPropertyGet : (ExpressionBuilder) -> Unit {
	override fun invoke(builder: ExpressionBuilder) { builder.literal("height") }
}
