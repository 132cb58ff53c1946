/*
 * Appends the string literal "formattedLabel" to whatever expression the caller builds with this
 * lambda.
 */
package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression.ExpressionBuilder

internal object FormattedLabelLookup : (ExpressionBuilder) -> Unit {
	override fun invoke(builder: ExpressionBuilder) { builder.literal("formattedLabel") }
}
