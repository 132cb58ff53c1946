// Stands in for the Mapbox Maps SDK expression DSL functions in com.mapbox.maps.extension.style.expressions.dsl.generated.
package com.mapbox.maps.extension.style.expressions.dsl.generated

import com.mapbox.bindgen.Value
import com.mapbox.maps.extension.style.expressions.generated.Expression

fun get(key: String): Expression = Expression.ExpressionBuilder("get").get(key).arguments.single()

fun get(block: Expression.ExpressionBuilder.() -> Unit): Expression =
    Expression.ExpressionBuilder("get").apply(block).build()

fun eq(block: Expression.ExpressionBuilder.() -> Unit): Expression =
    Expression.ExpressionBuilder("==").apply(block).build()

fun interpolate(block: Expression.InterpolatorBuilder.() -> Unit): Expression =
    Expression.InterpolatorBuilder("interpolate").apply(block).build()

fun literal(value: String): Expression = Expression.ExpressionBuilder("literal").literal(value).arguments.single()

fun literal(value: Double): Expression = Expression.ExpressionBuilder("literal").literal(value).arguments.single()

fun literal(value: Long): Expression = Expression.ExpressionBuilder("literal").literal(value).arguments.single()

/** A list is wrapped in a "literal" expression, so it is not read as an operator. */
fun literal(value: List<Any>): Expression = Expression(listOf(Value("literal"), Value(value.map { toValue(it) })))

private fun toValue(item: Any): Value = when (item) {
    is Value -> item
    is String -> Value(item)
    is Boolean -> Value(item)
    is Double, is Float -> Value((item as Number).toDouble())
    is Number -> Value(item.toLong())
    is List<*> -> Value(item.map { toValue(it!!) })
    else -> throw IllegalArgumentException("Unsupported literal: $item")
}
