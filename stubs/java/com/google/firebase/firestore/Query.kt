// Stand-in for Query of Firebase Firestore (not served by the registry): a query over one collection
// of the in-process database. Only the parts the app chains: whereEqualTo (dotted paths too),
// whereArrayContains, whereIn, orderBy with a direction, limit, startAfter on the ordered fields.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task

/**
 * Each call answers a new query with one more condition, so the order of the chain does not
 * matter. Without orderBy the documents come in id order; with it, documents missing an ordered
 * field are left out, ties are broken by id, and startAfter takes one value per ordered field.
 */
open class Query internal constructor(
    internal val firestore: FirebaseFirestore,
    internal val collectionPath: String,
    private val filters: List<Filter> = emptyList(),
    private val orders: List<Pair<String, Direction>> = emptyList(),
    private val limit: Long? = null,
    private val startAfter: List<Any?>? = null,
) {
    enum class Direction { ASCENDING, DESCENDING }

    internal class Filter(val field: String, val description: String, val error: String? = null, val test: (Any?) -> Boolean)

    private fun copy(
        filters: List<Filter> = this.filters,
        orders: List<Pair<String, Direction>> = this.orders,
        limit: Long? = this.limit,
        startAfter: List<Any?>? = this.startAfter,
    ) = Query(firestore, collectionPath, filters, orders, limit, startAfter)

    fun whereEqualTo(field: String, value: Any?): Query {
        val expected = Values.copy(value)
        return copy(filters = filters + Filter(field, "$field == $value") { Values.areEqual(it, expected) })
    }

    fun whereArrayContains(field: String, value: Any): Query {
        val expected = Values.copy(value)
        return copy(filters = filters + Filter(field, "$field array-contains $value") { actual ->
            actual is List<*> && actual.any { Values.areEqual(it, expected) }
        })
    }

    /** Documents whose field equals one of [values]; an empty list makes the query fail, as on the service. */
    fun whereIn(field: String, values: List<Any?>): Query {
        val expected = values.map { Values.copy(it) }
        val error = if (expected.isEmpty()) "Invalid Query. A non-empty array is required for 'in' filters." else null
        return copy(filters = filters + Filter(field, "$field in $values", error) { actual ->
            expected.any { Values.areEqual(actual, it) }
        })
    }

    fun orderBy(field: String, direction: Direction = Direction.ASCENDING): Query =
        copy(orders = orders + (field to direction))

    fun limit(limit: Long): Query = copy(limit = limit)

    /** Starts after the document whose ordered fields hold these values (the first ones in order). */
    fun startAfter(vararg fieldValues: Any?): Query = copy(startAfter = fieldValues.map { Values.copy(it) })

    fun get(): Task<QuerySnapshot> = completedTask {
        filters.firstNotNullOfOrNull { it.error }?.let { throw IllegalArgumentException(it) }
        require(limit == null || limit > 0) { "Invalid Query. Query limit ($limit) is invalid. Limit must be positive." }
        require(startAfter == null || startAfter.size <= orders.size) {
            "Too many arguments provided to startAfter(). The number of arguments must be less than or equal to the number of orderBy() clauses."
        }
        val matching = firestore.withDocuments(collectionPath) { documents ->
            documents.entries
                .filter { (_, data) -> orders.all { (field, _) -> Values.has(data, field) } }
                .filter { (_, data) -> filters.all { it.test(Values.get(data, it.field)) } }
                .map { (id, data) -> id to Values.copyMap(data) }
        }
        val ordered = matching.sortedWith { a, b -> compareDocuments(a, b) }
        val afterCursor = if (startAfter == null) ordered else ordered.filter { (_, data) ->
            compareWithCursor(data, startAfter) > 0
        }
        val page = if (limit == null) afterCursor else afterCursor.take(limit.toInt())
        QuerySnapshot(page.map { (id, data) -> QueryDocumentSnapshot(id, data) })
    }

    private fun compareDocuments(a: Pair<String, Map<String, Any?>>, b: Pair<String, Map<String, Any?>>): Int {
        for ((field, direction) in orders) {
            val c = Values.compare(Values.get(a.second, field), Values.get(b.second, field))
            if (c != 0) return if (direction == Direction.DESCENDING) -c else c
        }
        val byId = a.first.compareTo(b.first)
        return if (orders.lastOrNull()?.second == Direction.DESCENDING) -byId else byId
    }

    /** Positive when the document comes after the cursor in the query's order. */
    private fun compareWithCursor(data: Map<String, Any?>, cursor: List<Any?>): Int {
        for ((index, value) in cursor.withIndex()) {
            val (field, direction) = orders[index]
            val c = Values.compare(Values.get(data, field), value)
            if (c != 0) return if (direction == Direction.DESCENDING) -c else c
        }
        // Equal on every value given: such documents are at the cursor, not after it.
        return 0
    }

    override fun toString(): String =
        "Query($collectionPath, ${filters.map { it.description }}, orderBy=$orders, limit=$limit, startAfter=$startAfter)"
}
