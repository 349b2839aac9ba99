package br.com.brirebex.maissaude.ui.fragment

/**
 * A private top-level constant is visible only inside this file.
 */
private const val TAG = "HomeFragment"
