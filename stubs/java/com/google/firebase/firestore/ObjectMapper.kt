// Part of the stand-in for Firebase Firestore (not served by the registry): toObject, which maps a
// stored document onto one of the app's model classes by reflection.
package com.google.firebase.firestore

import com.google.firebase.Timestamp
import java.lang.reflect.Field
import java.lang.reflect.Modifier
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.lang.reflect.TypeVariable
import java.lang.reflect.WildcardType
import java.util.Date

internal object ObjectMapper {

    /**
     * A new [clazz] made with its no-argument constructor (a Kotlin class whose constructor
     * parameters all have defaults has one), then every declared field whose name is a key of
     * [data] set to that value converted to the field's type: maps become nested objects, lists
     * become ArrayLists of the element type, numbers take the field's numeric type, a Timestamp
     * stays one (or becomes a Date for a Date field). Keys with no field are skipped; the document
     * id is not filled in. A value that cannot take the field's type throws, as the service does.
     */
    fun <T> toObject(data: Map<String, Any?>, clazz: Class<T>): T {
        @Suppress("UNCHECKED_CAST")
        return convert(data, clazz, "") as T
    }

    private fun convert(value: Any?, type: Type, path: String): Any? {
        if (value == null) return null
        return when (type) {
            is Class<*> -> convertToClass(value, type, path)
            is ParameterizedType -> {
                val raw = type.rawType as Class<*>
                when {
                    Collection::class.java.isAssignableFrom(raw) -> {
                        val list = value as? List<*> ?: fail(value, type, path)
                        list.mapIndexedTo(ArrayList()) { i, item -> convert(item, type.actualTypeArguments[0], "$path[$i]") }
                    }
                    Map::class.java.isAssignableFrom(raw) -> {
                        val map = value as? Map<*, *> ?: fail(value, type, path)
                        val result = HashMap<String, Any?>()
                        for ((k, v) in map) result[k.toString()] = convert(v, type.actualTypeArguments[1], join(path, k.toString()))
                        result
                    }
                    else -> convertToClass(value, raw, path)
                }
            }
            is WildcardType -> convert(value, type.upperBounds.firstOrNull() ?: Any::class.java, path)
            is TypeVariable<*> -> convert(value, type.bounds.firstOrNull() ?: Any::class.java, path)
            else -> fail(value, type, path)
        }
    }

    private fun convertToClass(value: Any, clazz: Class<*>, path: String): Any? {
        val boxed = boxedOf(clazz)
        return when {
            boxed == Any::class.java -> Values.copy(value)
            boxed == String::class.java -> value as? String ?: fail(value, clazz, path)
            boxed == Boolean::class.javaObjectType -> value as? Boolean ?: fail(value, clazz, path)
            boxed == Long::class.javaObjectType -> (value as? Number ?: fail(value, clazz, path)).toLong()
            boxed == Int::class.javaObjectType -> (value as? Number ?: fail(value, clazz, path)).toInt()
            boxed == Double::class.javaObjectType -> (value as? Number ?: fail(value, clazz, path)).toDouble()
            boxed == Float::class.javaObjectType -> (value as? Number ?: fail(value, clazz, path)).toFloat()
            boxed == Short::class.javaObjectType -> (value as? Number ?: fail(value, clazz, path)).toShort()
            boxed == Number::class.java -> value as? Number ?: fail(value, clazz, path)
            clazz == Timestamp::class.java -> value as? Timestamp ?: (value as? Date)?.let { Timestamp(it) } ?: fail(value, clazz, path)
            clazz == Date::class.java -> (value as? Timestamp)?.toDate() ?: value as? Date ?: fail(value, clazz, path)
            clazz.isEnum -> clazz.enumConstants.firstOrNull { (it as Enum<*>).name == value } ?: fail(value, clazz, path)
            Collection::class.java.isAssignableFrom(clazz) -> (value as? List<*> ?: fail(value, clazz, path)).mapTo(ArrayList()) { Values.copy(it) }
            Map::class.java.isAssignableFrom(clazz) -> Values.copyMap(value as? Map<*, *> ?: fail(value, clazz, path))
            value is Map<*, *> -> toBean(value, clazz, path)
            else -> fail(value, clazz, path)
        }
    }

    private fun toBean(map: Map<*, *>, clazz: Class<*>, path: String): Any {
        val constructor = try {
            clazz.getDeclaredConstructor()
        } catch (e: NoSuchMethodException) {
            throw RuntimeException("Could not deserialize object. Class ${clazz.name} does not define a no-argument constructor." + where(path))
        }
        constructor.isAccessible = true
        val instance = constructor.newInstance()
        for ((key, value) in map) {
            val field = findField(clazz, key.toString()) ?: continue
            val converted = convert(value, field.genericType, join(path, key.toString()))
            if (converted == null && field.type.isPrimitive) continue
            field.isAccessible = true
            field.set(instance, converted)
        }
        return instance
    }

    private fun findField(clazz: Class<*>, name: String): Field? {
        var current: Class<*>? = clazz
        while (current != null && current != Any::class.java) {
            current.declaredFields.firstOrNull { it.name == name && !Modifier.isStatic(it.modifiers) && !it.isSynthetic }
                ?.let { return it }
            current = current.superclass
        }
        return null
    }

    /** The object type of a primitive field type (int -> Integer), other types unchanged. */
    private fun boxedOf(clazz: Class<*>): Class<*> = clazz.kotlin.javaObjectType

    private fun join(path: String, key: String) = if (path.isEmpty()) key else "$path.$key"

    private fun where(path: String) = if (path.isEmpty()) "" else " (found in field '$path')"

    private fun fail(value: Any, type: Type, path: String): Nothing =
        throw RuntimeException("Could not deserialize object. Failed to convert value of type ${value.javaClass.name} to ${type.typeName}" + where(path))
}
