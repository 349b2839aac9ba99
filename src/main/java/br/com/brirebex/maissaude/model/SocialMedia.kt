/*
 * Holds three optional social media profile strings and converts them from a string-keyed map and
 * to and from an Android Parcel, with the Parcel constructor reading in the same order
 * writeToParcel writes.
 */
package br.com.brirebex.maissaude.model

import android.os.Parcel
import android.os.Parcelable

import java.util.HashMap

data class SocialMedia(
    var facebook: String? = null,
    var instagram: String? = null,
    var youtube: String? = null
) : Parcelable {
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readString()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(facebook)
        parcel.writeString(instagram)
        parcel.writeString(youtube)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<SocialMedia> {

        fun fromJson(data: HashMap<String, *>): SocialMedia {
            return SocialMedia().apply {
                // Missing or null entries become empty strings here, whereas the Parcel path can
                // yield null; a non-String value throws ClassCastException.
                facebook = data["facebook"] as String? ?: ""
                instagram = data["instagram"] as String? ?: ""
                youtube = data["youtube"] as String? ?: ""
            }
        }

        override fun createFromParcel(parcel: Parcel): SocialMedia = SocialMedia(parcel)
        override fun newArray(size: Int): Array<SocialMedia?> = arrayOfNulls(size)
    }
}
