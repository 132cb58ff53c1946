/*
 * Appends the literal "color" to the caller's expression, the same output as ColorPropertyLookup.
 */
package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression.ExpressionBuilder

internal object ColorStopValue : (ExpressionBuilder) -> Unit {
	override fun invoke(builder: ExpressionBuilder) { builder.literal("color") }
}
