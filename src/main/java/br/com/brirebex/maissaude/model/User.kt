package br.com.brirebex.maissaude.model

import com.google.firebase.Timestamp

/**
 * The signed-in user's "users" document. Every field has a default so the document can be mapped
 * onto a User built with no arguments. uid, systemOrigin and provider are only filled when a User
 * is built in code at sign-up.
 */
data class User(
    var id: String? = null,
    var name: String? = null,
    var email: String? = null,
    var phone: String? = null,
    var gender: String? = null,
    var birthDate: Timestamp? = null,
    var governmentDocumentId: String? = null,
    var profileImageUrl: String? = null,
    var createdEnv: String? = null,
    var createdType: String? = null,
    var favoriteDoctorsIds: MutableList<String>? = mutableListOf(),
    var uid: String? = null,
    var systemOrigin: String? = null,
    var provider: String? = null
)
