/*
 * Supplies the string literal strokeOpacity as an expression builder body.
 */
package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression

internal val StrokeOpacityExpression: Expression.ExpressionBuilder.() -> Unit =
    { literal("strokeOpacity") }
