/*
 * Holds an insurance's id and name. It is built either from a map through fromJson or from a
 * Parcel, and both strings are parceled id first, then name.
 */
package br.com.brirebex.maissaude.model

import android.os.Parcel
import android.os.Parcelable

import java.util.HashMap

data class Insurance(
    var id: String? = null,
    var name: String? = null
) : Parcelable {
    /**
     * Order must match writeToParcel: id, name.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(name)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<Insurance> {

        /**
         * A missing key leaves its field null; a non-string value throws ClassCastException.
         */
        fun fromJson(data: HashMap<String, *>): Insurance {
            // Only the id and name keys are read, so a map with other keys still parses and the
            // extra keys are ignored.
            return Insurance().apply {
                id = data["id"] as String?
                name = data["name"] as String?
            }
        }

        override fun createFromParcel(parcel: Parcel): Insurance = Insurance(parcel)
        override fun newArray(size: Int): Array<Insurance?> = arrayOfNulls(size)
    }
}
