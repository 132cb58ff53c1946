/*
 * Supplies the string literal strokeColor as an expression builder body.
 */
package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression

internal val StrokeColorExpression: Expression.ExpressionBuilder.() -> Unit =
    { literal("strokeColor") }
