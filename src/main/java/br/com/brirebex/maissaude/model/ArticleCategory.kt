/*
 * Pairs a category id with its localized name and parcels both, so an Article can carry its
 * category through an Intent. The constructor needs LanguageObject's class loader to rebuild the
 * name.
 */
package br.com.brirebex.maissaude.model

import android.os.Parcel
import android.os.Parcelable

data class ArticleCategory(
    var id: String? = null,
    var name: LanguageObject? = null
) : Parcelable {
    /**
     * Order must match writeToParcel: id, name.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readParcelable(LanguageObject::class.java.classLoader)
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeParcelable(name, flags)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<ArticleCategory> {
        override fun createFromParcel(parcel: Parcel): ArticleCategory = ArticleCategory(parcel)
        override fun newArray(size: Int): Array<ArticleCategory?> = arrayOfNulls(size)
    }
}
