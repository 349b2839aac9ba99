/*
 * Carries one article between screens as a Parcelable: its localized name and abstract, image
 * address, slug, category and update time. The secondary constructor and writeToParcel must keep
 * the same field order, and CREATOR rebuilds every instance through that constructor, so adding a
 * field means changing both in step.
 */
package br.com.brirebex.maissaude.model

import android.os.Parcel
import android.os.Parcelable
import com.google.firebase.Timestamp

/**
 * A "blog" document. It travels whole in Intents (extras "article" and "articleList"), so it is
 * Parcelable together with its category.
 */
data class Article(
    var id: String? = null,
    var name: LanguageObject? = null,
    var abstract: LanguageObject? = null,
    var imgUrl: String? = null,
    var slug: String? = null,
    var category: ArticleCategory? = null,
    var updatedAt: Timestamp? = null
) : Parcelable {
    /**
     * Fields are read in exactly the order writeToParcel writes them.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readParcelable(LanguageObject::class.java.classLoader),
        parcel.readParcelable(LanguageObject::class.java.classLoader),
        parcel.readString(),
        parcel.readString(),
        parcel.readParcelable(ArticleCategory::class.java.classLoader),
        parcel.readParcelable(Timestamp::class.java.classLoader)
    )

    /**
     * Writes the seven fields in constructor order. The nested LanguageObject, ArticleCategory and
     * Timestamp values go through writeParcelable, which records their class so readParcelable can
     * rebuild them, and a null field is written as a null marker rather than skipped.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeParcelable(name, flags)
        parcel.writeParcelable(abstract, flags)
        parcel.writeString(imgUrl)
        parcel.writeString(slug)
        parcel.writeParcelable(category, flags)
        parcel.writeParcelable(updatedAt, flags)
    }

    /**
     * No field holds a file descriptor, so no content flags are reported.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Article> {
        override fun createFromParcel(parcel: Parcel): Article {
            return Article(parcel)
        }

        override fun newArray(size: Int): Array<Article?> {
            return arrayOfNulls(size)
        }
    }
}
