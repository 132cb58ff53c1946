/*
 * Appends a Mapbox get subexpression whose argument comes from IconIdGetAlt, read for each
 * feature.
 */
package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression.ExpressionBuilder

internal object IconImageExpression : (ExpressionBuilder) -> Unit {
	override fun invoke(builder: ExpressionBuilder) {
		builder.get(IconIdGetAlt)
	}
}
