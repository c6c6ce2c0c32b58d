/*
 * Gets the Java class behind a KClass. getObjectClass also maps primitive classes to their boxed
 * wrappers, for example int to Integer.
 */
package app.reflect

import kotlin.jvm.internal.ClassBasedDeclarationContainer
import kotlin.reflect.KClass

fun <T: Any> KClass<T>.getObjectClass(): Class<T> {
    // Reading jClass requires the class-backed container type; any other KClass implementation
    // makes this cast throw ClassCastException.
    val clazz = (this as ClassBasedDeclarationContainer).jClass as Class<T>
    if (!clazz.isPrimitive)
        return clazz
    return when (clazz.name) {
        "boolean" -> Boolean::class.javaObjectType
        "char" -> Char::class.javaObjectType
        "byte" -> Byte::class.javaObjectType
        "short" -> Short::class.javaObjectType
        "int" -> Int::class.javaObjectType
        "float" -> Float::class.javaObjectType
        "long" -> Long::class.javaObjectType
        "double" -> Double::class.javaObjectType
        "void" -> Void::class.javaObjectType
        else -> clazz
    } as Class<T>
}

/**
 * Unlike getObjectClass, this returns primitive classes unchanged.
 */
fun <T: Any> KClass<T>.getJavaClass(): Class<T> {
    return (this as ClassBasedDeclarationContainer).jClass as Class<T>
}
