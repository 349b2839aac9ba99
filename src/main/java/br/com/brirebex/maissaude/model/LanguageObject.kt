/*
 * Pairs two optional strings, en and ptbr, and passes them between Android components as a
 * Parcelable.
 */
package br.com.brirebex.maissaude.model

import android.os.Parcel
import android.os.Parcelable

data class LanguageObject(
        var en: String? = null,
        var ptbr: String? = null
) : Parcelable {
        /**
         * Reads en then ptbr, matching the write order in writeToParcel; readString returns null
         * where null was written, so absent values stay null.
         */
        constructor(parcel: Parcel) : this(
                parcel.readString(),
                parcel.readString()
        ) {
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
                parcel.writeString(en)
                parcel.writeString(ptbr)
        }

        override fun describeContents(): Int {
                return 0
        }

        companion object CREATOR : Parcelable.Creator<LanguageObject> {
                override fun createFromParcel(parcel: Parcel): LanguageObject {
                        return LanguageObject(parcel)
                }

                override fun newArray(size: Int): Array<LanguageObject?> {
                        return arrayOfNulls(size)
                }
        }
}
