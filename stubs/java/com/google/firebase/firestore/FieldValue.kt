// Stand-in for FieldValue of Firebase Firestore (not served by the registry): markers written in
// place of a value that the database resolves against the field's current value. Only the kinds
// the app writes: increment, arrayUnion and arrayRemove.
package com.google.firebase.firestore

abstract class FieldValue internal constructor() {

    /** The value the field takes, given the [current] one (null when the field is missing). */
    internal abstract fun applyTo(current: Any?): Any?

    private class Increment(private val operand: Number) : FieldValue() {
        override fun applyTo(current: Any?): Any? {
            val base: Number = current as? Number ?: 0L
            // Whole numbers stay whole; either side being a Double makes a Double.
            return if (base is Long && operand is Long) base + operand else base.toDouble() + operand.toDouble()
        }
    }

    private class ArrayUnion(private val elements: List<Any?>) : FieldValue() {
        override fun applyTo(current: Any?): Any? {
            val result = ArrayList((current as? List<*>) ?: emptyList<Any?>())
            for (element in elements) {
                if (result.none { Values.areEqual(it, element) }) result.add(element)
            }
            return result
        }
    }

    private class ArrayRemove(private val elements: List<Any?>) : FieldValue() {
        override fun applyTo(current: Any?): Any? {
            val result = ArrayList((current as? List<*>) ?: emptyList<Any?>())
            result.removeAll { kept -> elements.any { Values.areEqual(kept, it) } }
            return result
        }
    }

    companion object {
        @JvmStatic
        fun increment(l: Long): FieldValue = Increment(l)

        @JvmStatic
        fun increment(l: Double): FieldValue = Increment(l)

        /** Adds each element the array does not hold yet (the field becomes an array if it was not one). */
        @JvmStatic
        fun arrayUnion(vararg elements: Any): FieldValue = ArrayUnion(elements.map { Values.copy(it) })

        /** Removes every copy of each element from the array (a field that was not one becomes empty). */
        @JvmStatic
        fun arrayRemove(vararg elements: Any): FieldValue = ArrayRemove(elements.map { Values.copy(it) })
    }
}
