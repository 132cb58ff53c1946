/*
 * Supplies the string literal fillOpacity as an expression builder body.
 */
package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression

internal val FillOpacityExpression: Expression.ExpressionBuilder.() -> Unit = { literal("fillOpacity") }
