package br.com.brirebex.maissaude.repository

/**
 * File-private, so it does not clash with the other TAG constants.
 */
private const val TAG = "FirebaseAuthRepository"
