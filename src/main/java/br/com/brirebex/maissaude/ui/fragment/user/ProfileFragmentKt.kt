package br.com.brirebex.maissaude.ui.fragment.user

/**
 * Logging tag, visible only in this file.
 */
private const val TAG = "ProfileFragment"
