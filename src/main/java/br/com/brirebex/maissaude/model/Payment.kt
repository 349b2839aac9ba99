/*
 * Records which of four payment methods are accepted, as nullable flags filled from a string-keyed
 * map by fromJson or restored from an Android Parcel. The Parcel constructor reads the flags
 * positionally, so it must use the same order writeToParcel writes them in.
 */
package br.com.brirebex.maissaude.model

import android.os.Parcel
import android.os.Parcelable

data class Payment (
        var cash: Boolean? = false,
        var credit: Boolean? = false,
        var debit: Boolean? = false,
        var pix: Boolean? = false
) : Parcelable {
        constructor(parcel: Parcel) : this(
                parcel.readValue(Boolean::class.java.classLoader) as? Boolean,
                parcel.readValue(Boolean::class.java.classLoader) as? Boolean,
                parcel.readValue(Boolean::class.java.classLoader) as? Boolean,
                parcel.readValue(Boolean::class.java.classLoader) as? Boolean
        ) {
        }

        /**
         * The order cash, credit, debit, pix must match the reads in the Parcel constructor, or
         * flags land in the wrong fields.
         */
        override fun writeToParcel(parcel: Parcel, flags: Int) {
                parcel.writeValue(cash)
                parcel.writeValue(credit)
                parcel.writeValue(debit)
                parcel.writeValue(pix)
        }

        override fun describeContents(): Int {
                return 0
        }

        companion object CREATOR : Parcelable.Creator<Payment> {
                override fun createFromParcel(parcel: Parcel): Payment {
                        return Payment(parcel)
                }

                override fun newArray(size: Int): Array<Payment?> {
                        return arrayOfNulls(size)
                }

                /**
                 * Keys that are absent or map to null default to false, so the result has no null
                 * flags; a non-Boolean value under one of these keys makes the cast throw
                 * ClassCastException.
                 */
                fun fromJson(data: HashMap<String, *>): Payment {
                        val payment = Payment()
                        payment.cash = data["cash"] as Boolean? ?: false
                        payment.credit = data["credit"] as Boolean? ?: false
                        payment.debit = data["debit"] as Boolean? ?: false
                        payment.pix = data["pix"] as Boolean? ?: false
                        return payment
                }
        }
}
