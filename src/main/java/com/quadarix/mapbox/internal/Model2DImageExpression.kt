/*
 * Builds an expression that reads the feature property named by KeyModel2DImageId.
 */
package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression

internal val Model2DImageExpression: Expression.ExpressionBuilder.() -> Unit =
    { get(KeyModel2DImageId) }
