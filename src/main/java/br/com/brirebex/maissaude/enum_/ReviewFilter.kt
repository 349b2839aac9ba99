/*
 * Enumerates four review filter choices: all, positive, negative or neutral.
 */
package br.com.brirebex.maissaude.enum_

enum class ReviewFilter {
    ALL,
    POSITIVE,
    NEGATIVE,
    NEUTRAL
}
