package br.com.brirebex.maissaude.utils

/**
 * Both flags default to true; holders override them to opt out.
 */
interface ItemClickSupportViewHolder{
    /**
     * Whether this holder is clickable.
     * @return true by default.
     */
    val isClickable: Boolean
        get() = true

    /**
     * Whether this holder is long clickable.
     * @return true by default.
     */
    val isLongClickable: Boolean
        get() = true
}
