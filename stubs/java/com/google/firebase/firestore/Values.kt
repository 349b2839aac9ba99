// Part of the stand-in for Firebase Firestore (not served by the registry): how the in-process
// database copies, compares and addresses the values it stores.
package com.google.firebase.firestore

import com.google.firebase.Timestamp
import java.util.Date

internal object Values {

    /**
     * A deep copy in the form the database keeps and hands out: maps as HashMap<String, Any?>,
     * lists and arrays as ArrayList, whole numbers as Long, other numbers as Double, a Date as a
     * Timestamp. Any other kind of value is refused.
     */
    fun copy(value: Any?): Any? = when (value) {
        null, is String, is Boolean, is Timestamp -> value
        is Long -> value
        is Int, is Short, is Byte -> (value as Number).toLong()
        is Double -> value
        is Float -> value.toDouble()
        is Date -> Timestamp(value)
        is Map<*, *> -> copyMap(value)
        is Collection<*> -> value.mapTo(ArrayList()) { copy(it) }
        is Array<*> -> value.mapTo(ArrayList()) { copy(it) }
        is FieldValue -> throw IllegalArgumentException("FieldValue is only allowed as a field's value in set() or update()")
        else -> throw IllegalArgumentException("Unsupported type: ${value.javaClass.name}")
    }

    fun copyMap(map: Map<*, *>): HashMap<String, Any?> {
        val result = HashMap<String, Any?>()
        for ((key, value) in map) result[key.toString()] = copy(value)
        return result
    }

    /**
     * The value written over [current]: a FieldValue is resolved against it, a map is written key
     * by key (so markers inside it are resolved too), anything else is copied.
     */
    fun resolve(current: Any?, value: Any?): Any? = when (value) {
        is FieldValue -> value.applyTo(current)
        is Map<*, *> -> {
            val result = HashMap<String, Any?>()
            for ((key, item) in value) {
                result[key.toString()] = resolve((current as? Map<*, *>)?.get(key.toString()), item)
            }
            result
        }
        else -> copy(value)
    }

    /** The value at a dotted path such as "users.abc" ("a.b" is field b of map a); null when missing. */
    fun get(document: Map<String, Any?>, path: String): Any? = find(document, path).second

    /** Whether the dotted path leads to a field (which may hold null). */
    fun has(document: Map<String, Any?>, path: String): Boolean = find(document, path).first

    private fun find(document: Map<String, Any?>, path: String): Pair<Boolean, Any?> {
        var node: Any? = document
        for (segment in path.split('.')) {
            val map = node as? Map<*, *> ?: return false to null
            if (!map.containsKey(segment)) return false to null
            node = map[segment]
        }
        return true to node
    }

    /** Writes [value] (resolved against the old one) at a dotted path, making the maps on the way. */
    fun set(document: HashMap<String, Any?>, path: String, value: Any?) {
        val segments = path.split('.')
        require(segments.none { it.isEmpty() }) { "Invalid field path ($path)" }
        var node: HashMap<String, Any?> = document
        for (segment in segments.dropLast(1)) {
            @Suppress("UNCHECKED_CAST")
            val next = node[segment] as? HashMap<String, Any?> ?: HashMap<String, Any?>().also { node[segment] = it }
            node = next
        }
        val last = segments.last()
        node[last] = resolve(node[last], value)
    }

    /** Equality as queries see it: numbers by value (1 equals 1L and 1.0), lists and maps item by item. */
    fun areEqual(a: Any?, b: Any?): Boolean = when {
        a is Number && b is Number -> compareNumbers(a, b) == 0
        a is List<*> && b is List<*> -> a.size == b.size && a.indices.all { areEqual(a[it], b[it]) }
        a is Map<*, *> && b is Map<*, *> -> a.size == b.size && a.all { (k, v) -> b.containsKey(k) && areEqual(v, b[k]) }
        a is Date && b is Timestamp -> Timestamp(a) == b
        a is Timestamp && b is Date -> a == Timestamp(b)
        else -> a == b
    }

    /**
     * Ordering as the service orders mixed values: null, booleans, numbers, timestamps, strings,
     * lists, maps; within a kind by value.
     */
    fun compare(a: Any?, b: Any?): Int {
        val byKind = rank(a).compareTo(rank(b))
        if (byKind != 0) return byKind
        return when (a) {
            null -> 0
            is Boolean -> a.compareTo(b as Boolean)
            is Number -> compareNumbers(a, b as Number)
            is Timestamp -> a.compareTo(b as? Timestamp ?: Timestamp(b as Date))
            is Date -> Timestamp(a).compareTo(b as? Timestamp ?: Timestamp(b as Date))
            is String -> a.compareTo(b as String)
            is List<*> -> {
                val other = b as List<*>
                for (i in 0 until minOf(a.size, other.size)) {
                    val c = compare(a[i], other[i])
                    if (c != 0) return c
                }
                a.size.compareTo(other.size)
            }
            else -> a.toString().compareTo(b.toString())
        }
    }

    private fun rank(value: Any?): Int = when (value) {
        null -> 0
        is Boolean -> 1
        is Number -> 2
        is Timestamp, is Date -> 3
        is String -> 4
        is List<*> -> 5
        else -> 6
    }

    private fun compareNumbers(a: Number, b: Number): Int {
        val wholeA = a is Long || a is Int || a is Short || a is Byte
        val wholeB = b is Long || b is Int || b is Short || b is Byte
        return if (wholeA && wholeB) a.toLong().compareTo(b.toLong()) else a.toDouble().compareTo(b.toDouble())
    }
}
