/*
 * Models a postal address with optional coordinates. It can be passed through a Parcel or built
 * from a key-value map. writeToParcel and the Parcel constructor must handle the thirteen fields
 * in the same order, and CREATOR lets Android rebuild instances from a Parcel. fromJson fills each
 * field by its key name, so its assignment order does not matter.
 */
package br.com.brirebex.maissaude.model

import android.os.Parcel
import android.os.Parcelable
import java.util.HashMap

data class Address(
    var city: String? = null,
    var complement: String? = null,
    var country: String? = null,
    var latitude: Double? = null,
    var longitude: Double? = null,
    var neighborhood: String? = null,
    var number: String? = null,
    var placeId: String? = null,
    var placeMarkName: String? = null,
    var regionId: String? = null,
    var state: String? = null,
    var street: String? = null,
    var zipcode: String? = null

): Parcelable{
    /**
     * Reads the fields back in exactly the order writeToParcel writes them; adding or reordering a
     * field means changing both methods.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readValue(Double::class.java.classLoader) as? Double,
        parcel.readValue(Double::class.java.classLoader) as? Double,
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(city)
        parcel.writeString(complement)
        parcel.writeString(country)
        // writeValue records the value's type, so a null coordinate is still null after the round
        // trip.
        parcel.writeValue(latitude)
        parcel.writeValue(longitude)
        parcel.writeString(neighborhood)
        parcel.writeString(number)
        parcel.writeString(placeId)
        parcel.writeString(placeMarkName)
        parcel.writeString(regionId)
        parcel.writeString(state)
        parcel.writeString(street)
        parcel.writeString(zipcode)
    }

    /**
     * Returning 0 means no file descriptors are written into the Parcel.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Address> {
        override fun createFromParcel(parcel: Parcel): Address {
            return Address(parcel)
        }

        override fun newArray(size: Int): Array<Address?> {
            return arrayOfNulls(size)
        }

        /**
         * A null map yields an Address with every field null, and a missing key leaves its field
         * null. A value whose type differs from its cast, such as a number under a String key,
         * makes the cast throw ClassCastException.
         */
        fun fromJson(data: HashMap<String, *>?): Address{
            val address = Address()
            address.city = data?.get("city") as String?
            address.complement = data?.get("complement") as String?
            address.country = data?.get("country") as String?
            address.latitude = data?.get("latitude") as Double?
            address.longitude = data?.get("longitude") as Double?
            address.placeMarkName = data?.get("placeMarkName") as String?
            address.placeId = data?.get("placeId") as String?
            address.zipcode = data?.get("zipcode") as String?
            address.number = data?.get("number") as String?
            address.regionId = data?.get("regionId") as String?
            address.street = data?.get("street") as String?
            address.neighborhood = data?.get("neighborhood") as String?
            address.state = data?.get("state") as String?

            return address
        }
    }
}
