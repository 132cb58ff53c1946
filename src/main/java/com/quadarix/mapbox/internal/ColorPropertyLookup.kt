/*
 * Appends the string literal "color" to whatever expression the caller is building with this
 * lambda.
 */
package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression.ExpressionBuilder

internal object ColorPropertyLookup : (ExpressionBuilder) -> Unit {
	override fun invoke(builder: ExpressionBuilder) { builder.literal("color") }
}
