package callbacks

/**
 * A callback without arguments. It is Kotlin's own function type, so lambdas pass as they are and
 * Java sees kotlin.jvm.functions.Function0.
 */
typealias UnitCallback<R> = () -> R
