/*
 * Supplies the string literal strokeWidth as an expression builder body.
 */
package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression

internal val StrokeWidthExpression: Expression.ExpressionBuilder.() -> Unit =
    { literal("strokeWidth") }
