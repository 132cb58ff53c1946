/*
 * Supplies the string literal sortKey as an expression builder body.
 */
package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression

internal val SortKeyExpression: Expression.ExpressionBuilder.() -> Unit =
    { literal("sortKey") }
