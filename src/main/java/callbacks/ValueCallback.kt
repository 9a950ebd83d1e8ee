package callbacks

/**
 * A callback taking one value. It is Kotlin's own function type, so lambdas pass as they are and
 * Java sees kotlin.jvm.functions.Function1.
 */
typealias ValueCallback<T, R> = (T) -> R
