package br.com.brirebex.maissaude.repository

/**
 * File-private, and each extension file declares its own copy of this tag.
 */
private const val TAG = "FirestoreRepository"
