package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression.ExpressionBuilder
import com.quadarix.core.MPLocation

// Equals expression comparing feature id against a location's id
internal class LocationIdEqualsFilter(
	private val location: MPLocation
) : (ExpressionBuilder) -> Unit {
	/**
	 * Literal first, then id(): operand order inside the enclosing equals is fixed; features
	 * without an id never match.
	 */
	override fun invoke(builder: ExpressionBuilder) {
		builder.literal(location.locationId)
		builder.id()
	}
}
