package br.com.brirebex.maissaude.model

/**
 * The explore filter applied to a company's professionals: ids of professions, insurances and
 * specialties. It travels as JSON (Gson) in the "filter" extra.
 */
data class ProfessionalFilter(
    var professions: MutableList<String>? = mutableListOf(),
    var insurances: MutableList<String>? = mutableListOf(),
    var specialties: MutableList<String>? = mutableListOf()
) {
    /**
     * True when no list holds an id; a null list counts as empty.
     */
    fun isEmpty(): Boolean =
        professions.isNullOrEmpty() && insurances.isNullOrEmpty() && specialties.isNullOrEmpty()
}
