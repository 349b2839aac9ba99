package br.com.brirebex.maissaude.ui.activity

/**
 * File-private, so the same name in this package does not collide.
 */
private const val TAG = "DoctorActivity"
