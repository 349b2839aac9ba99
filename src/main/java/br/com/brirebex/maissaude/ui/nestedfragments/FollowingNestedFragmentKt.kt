@file:JvmName("FollowingNestedFragmentKt")

package br.com.brirebex.maissaude.ui.nestedfragments

/**
 * File-level log tag; UpdatesNestedFragment shadows it with its own TAG property.
 */
internal const val TAG = "FollowingNestedFragment"
