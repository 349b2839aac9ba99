package br.com.brirebex.maissaude.ui.viewmodel

/**
 * Tag for log output from this file.
 */
private const val TAG = "UserViewModel"
