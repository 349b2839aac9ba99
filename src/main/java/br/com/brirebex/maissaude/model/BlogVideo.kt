/*
 * Holds one blog video entry (ids, active flag, localized name, slug, update time) and carries it
 * between Android components through a Parcel. The Parcel constructor reads fields in exactly the
 * order writeToParcel writes them, and CREATOR rebuilds instances from that stream.
 */
package br.com.brirebex.maissaude.model

import android.os.Parcel
import android.os.Parcelable
import com.google.firebase.Timestamp

data class BlogVideo(
    var id: String? = null,
    var active: Boolean? = false,
    var idVideo: String? = null,
    var name: LanguageObject? = null,
    var slug: String? = null,
    var updatedAt: Timestamp? = null
): Parcelable {
    /**
     * Read order must match writeToParcel field for field; a change on one side alone shifts every
     * later field.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readValue(Boolean::class.java.classLoader) as? Boolean,
        parcel.readString(),
        parcel.readParcelable(LanguageObject::class.java.classLoader),
        parcel.readString(),
        parcel.readParcelable(Timestamp::class.java.classLoader)
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        // writeValue, paired with readValue, lets a null active come back as null instead of
        // false.
        parcel.writeValue(active)
        parcel.writeString(idVideo)
        parcel.writeParcelable(name, flags)
        parcel.writeString(slug)
        parcel.writeParcelable(updatedAt, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android finds this object by the name CREATOR when unparcelling a BlogVideo.
     */
    companion object CREATOR : Parcelable.Creator<BlogVideo> {
        override fun createFromParcel(parcel: Parcel): BlogVideo {
            return BlogVideo(parcel)
        }

        override fun newArray(size: Int): Array<BlogVideo?> {
            return arrayOfNulls(size)
        }
    }
}
