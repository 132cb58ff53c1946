// Stands in for the Mapbox Maps SDK class com.mapbox.maps.extension.style.expressions.generated.Expression.
package com.mapbox.maps.extension.style.expressions.generated

import com.mapbox.bindgen.Value

/**
 * A style expression in its JSON form: a literal, or a list of the operator followed by its arguments.
 */
class Expression : Value {

    internal constructor(value: String) : super(value)
    internal constructor(value: Double) : super(value)
    internal constructor(value: Long) : super(value)
    internal constructor(value: Boolean) : super(value)
    internal constructor(contents: List<Value>) : super(contents)

    /** Collects the arguments of one operator. */
    open class ExpressionBuilder(val operator: String) {
        internal val arguments = ArrayList<Expression>()

        fun literal(value: String): ExpressionBuilder = apply { arguments.add(Expression(value)) }

        fun literal(value: Double): ExpressionBuilder = apply { arguments.add(Expression(value)) }

        fun literal(value: Long): ExpressionBuilder = apply { arguments.add(Expression(value)) }

        fun get(key: String): ExpressionBuilder = apply { arguments.add(Expression(listOf(Value("get"), Expression(key)))) }

        fun get(block: ExpressionBuilder.() -> Unit): ExpressionBuilder = apply { arguments.add(ExpressionBuilder("get").apply(block).build()) }

        fun product(block: ExpressionBuilder.() -> Unit): ExpressionBuilder = apply { arguments.add(ExpressionBuilder("*").apply(block).build()) }

        fun id(): ExpressionBuilder = apply { arguments.add(Expression(listOf(Value("id")))) }

        fun zoom(): ExpressionBuilder = apply { arguments.add(Expression(listOf(Value("zoom")))) }

        fun build(): Expression = Expression(listOf<Value>(Value(operator)) + arguments)
    }

    /** Collects an interpolation: its type, its input and its stops. */
    class InterpolatorBuilder(operator: String) : ExpressionBuilder(operator) {

        fun exponential(block: ExpressionBuilder.() -> Unit): InterpolatorBuilder = apply {
            arguments.add(ExpressionBuilder("exponential").apply(block).build())
        }

        /** A stop adds its input and output to the interpolation itself. */
        fun stop(block: ExpressionBuilder.() -> Unit): InterpolatorBuilder = apply {
            arguments.addAll(ExpressionBuilder("stop").apply(block).arguments)
        }
    }

    companion object {
        @JvmStatic
        fun image(block: ExpressionBuilder.() -> Unit): Expression = ExpressionBuilder("image").apply(block).build()

        @JvmStatic
        fun eq(vararg expressions: Expression): Expression = Expression(listOf<Value>(Value("==")) + expressions)

        @JvmStatic
        fun match(vararg expressions: Expression): Expression = Expression(listOf<Value>(Value("match")) + expressions)

        @JvmStatic
        fun division(block: ExpressionBuilder.() -> Unit): Expression = ExpressionBuilder("/").apply(block).build()
    }
}
