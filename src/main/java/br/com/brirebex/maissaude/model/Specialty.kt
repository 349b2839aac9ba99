/*
 * Holds a specialty's active flag, id and name, built from a string-keyed map or restored from an
 * Android Parcel in the same field order writeToParcel uses.
 */
package br.com.brirebex.maissaude.model

import android.os.Parcel
import android.os.Parcelable

import java.util.HashMap

data class Specialty(
    var active: Boolean? = false,
    var id: String? = null,
    var name: String? = null
) : Parcelable {
    constructor(parcel: Parcel) : this(
        parcel.readValue(Boolean::class.java.classLoader) as? Boolean,
        parcel.readString(),
        parcel.readString()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(active)
        parcel.writeString(id)
        parcel.writeString(name)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<Specialty> {

        fun fromJson(data: HashMap<String, *>): Specialty {
            return Specialty().apply {
                // No defaults apply here: a missing active key yields null rather than the
                // constructor's false, and a missing id or name stays null.
                active = data["active"] as Boolean?
                id = data["id"] as String?
                name = data["name"] as String?
            }
        }

        override fun createFromParcel(parcel: Parcel): Specialty = Specialty(parcel)
        override fun newArray(size: Int): Array<Specialty?> = arrayOfNulls(size)
    }
}
