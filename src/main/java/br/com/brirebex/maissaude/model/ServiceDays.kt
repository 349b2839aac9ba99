/*
 * Holds a day label and four optional times (start, end, lunch start, lunch end), and converts
 * them from a string-keyed map and to and from an Android Parcel. writeToParcel and the Parcel
 * constructor must keep the same field order, and the companion named CREATOR is what Android uses
 * to rebuild instances.
 */
package br.com.brirebex.maissaude.model

import android.os.Parcel
import android.os.Parcelable

import java.util.HashMap

data class ServiceDays(
    var day: String? = null,
    var endTime: Long? = null,
    var lunchEndTime: Long? = null,
    var lunchStartTime: Long? = null,
    var startTime: Long? = null
) : Parcelable {
    /**
     * readValue gives back null where writeValue wrote null, so unset times stay null after a
     * round trip.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readValue(Long::class.java.classLoader) as? Long,
        parcel.readValue(Long::class.java.classLoader) as? Long,
        parcel.readValue(Long::class.java.classLoader) as? Long,
        parcel.readValue(Long::class.java.classLoader) as? Long
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(day)
        parcel.writeValue(endTime)
        parcel.writeValue(lunchEndTime)
        parcel.writeValue(lunchStartTime)
        parcel.writeValue(startTime)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<ServiceDays> {

        fun fromJson(data: HashMap<String, *>): ServiceDays {
            return ServiceDays().apply {
                // A missing or null day becomes an empty string.
                day = data["day"] as String? ?: ""
                // Numeric values may arrive as Int or Long
                endTime = if (data["endTime"] is Long?) data["endTime"] as Long? else (data["endTime"] as Int?)?.toLong()
                lunchEndTime =
                    if (data["lunchEndTime"] is Long?) data["lunchEndTime"] as Long? else (data["lunchEndTime"] as Int?)?.toLong()
                lunchStartTime =
                    if (data["lunchStartTime"] is Long?) data["lunchStartTime"] as Long? else (data["lunchStartTime"] as Int?)?.toLong()
                startTime =
                    if (data["startTime"] is Long?) data["startTime"] as Long? else (data["startTime"] as Int?)?.toLong()
            }
        }

        override fun createFromParcel(parcel: Parcel): ServiceDays = ServiceDays(parcel)
        override fun newArray(size: Int): Array<ServiceDays?> = arrayOfNulls(size)
    }
}
