package br.com.brirebex.maissaude.ui.activity

/**
 * Top-level and private, so it cannot clash with other files' TAG.
 */
private const val TAG = "CompleteAccountActivity"
