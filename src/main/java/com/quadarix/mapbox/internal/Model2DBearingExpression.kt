/*
 * Supplies the string literal model2DBearing as an expression builder body.
 */
package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression

internal val Model2DBearingExpression: Expression.ExpressionBuilder.() -> Unit =
    { literal("model2DBearing") }
