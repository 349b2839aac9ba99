/*
 * Models a company with its address, doctors, location, service days and contacts, built either
 * from a string-keyed map or from a Parcel. fromJson starts from a default Company, reads plain
 * fields directly and hands each nested map to the fromJson of Address, CompanyType, Doctor,
 * ServiceDays or SocialMedia. writeToParcel and the Parcel constructor mirror each other in field
 * order, so the two must change together.
 */
package br.com.brirebex.maissaude.model

import android.location.Location
import android.os.Parcel
import android.os.Parcelable

data class Company(
    var active: Boolean? = false,
    var address: Address? = null,
    var doctors: List<Doctor>? = ArrayList(),
    var id: String? = null,
    var name: String? = null,
    var profileImageUrl: String? = null,
    var typeCompany: CompanyType? = null,
    var geoloc: Location?= null,
    var serviceDays: List<ServiceDays>? = emptyList(),
    var phone: String? = null,
    var socialMedia: SocialMedia? = null,
    var companyImageUrl: String? = null,
    var doctorsIds: List<String>? = ArrayList(),
) : Parcelable {

    /**
     * Arguments follow the write order in writeToParcel; the lists are rebuilt with each element
     * type's CREATOR, and a list written as null reads back as null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readValue(Boolean::class.java.classLoader) as? Boolean,
        parcel.readParcelable(Address::class.java.classLoader),
        parcel.createTypedArrayList(Doctor.CREATOR),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readParcelable(CompanyType::class.java.classLoader),
        parcel.readParcelable(Location::class.java.classLoader),
        parcel.createTypedArrayList(ServiceDays.CREATOR),
        parcel.readString(),
        parcel.readParcelable(SocialMedia::class.java.classLoader),
        parcel.readString(),
        parcel.createStringArrayList()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(active)
        parcel.writeParcelable(address, flags)
        parcel.writeTypedList(doctors)
        parcel.writeString(id)
        parcel.writeString(name)
        parcel.writeString(profileImageUrl)
        parcel.writeParcelable(typeCompany, flags)
        parcel.writeParcelable(geoloc, flags)
        parcel.writeTypedList(serviceDays)
        parcel.writeString(phone)
        parcel.writeParcelable(socialMedia, flags)
        parcel.writeString(companyImageUrl)
        parcel.writeStringList(doctorsIds)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Besides the Parcelable factory, this companion holds fromJson, so callers reach it as
     * Company.fromJson.
     */
    companion object CREATOR : Parcelable.Creator<Company> {
        fun fromJson(data: HashMap<String, *>): Company {
            val company = Company()
            // A missing or null active becomes false, never null.
            company.active = data["active"] as Boolean? ?: false
            company.name = data["name"] as String?
            company.address = Address.fromJson(data["address"] as HashMap<String, Any?>?)
            company.profileImageUrl = data["profileImageUrl"] as String?
            company.companyImageUrl = data["companyImageUrl"] as String?
            company.geoloc = Location("").also {
                // A missing _geoloc map or missing lat or lng yields 0.0, so such a company gets a
                // Location at (0.0, 0.0) rather than a null geoloc. A coordinate stored as a
                // number type other than Double fails the cast and throws.
                it.latitude  = (data["_geoloc"] as HashMap<String, Any?>?)?.get("lat") as Double? ?: 0.0
                it.longitude =(data["_geoloc"] as HashMap<String, Any?>?) ?.get("lng")  as Double? ?: 0.0
            }
            company.id = data["id"] as String?
            company.typeCompany = CompanyType.fromJson(data["typeCompany"] as HashMap<String, Any?>?)
            // Missing doctors gives an empty list. A null entry throws, as Doctor.fromJson
            // takes a map.
            val listDoctor = ArrayList<Doctor>()
            (data["doctors"] as ArrayList<HashMap<String, Any?>?>?)?.forEach {
                listDoctor.add(Doctor.fromJson(it!!))
            }
            company.doctors = listDoctor

            val listServiceDays = ArrayList<ServiceDays>()
            (data["serviceDays"] as ArrayList<HashMap<String, Any?>?>?)?.forEach {
                // Unlike doctors, a null service-day entry does not throw here; it is passed on as
                // an empty map.
                listServiceDays.add(ServiceDays.fromJson(it?:HashMap<String, Any?>()))
            }
            company.serviceDays = listServiceDays

            company.phone = data["phone"] as String?
            company.socialMedia = SocialMedia.fromJson(data["socialMedia"] as HashMap<String, Any?>? ?: HashMap<String, Any?>())
            // The cast does not check the elements, so a non-string entry only fails when read; a
            // missing key gives an empty list.
            company.doctorsIds = data["doctorsIds"] as MutableList<String>? ?: ArrayList()
            return company
        }

        override fun createFromParcel(parcel: Parcel): Company {
            return Company(parcel)
        }

        override fun newArray(size: Int): Array<Company?> {
            return arrayOfNulls(size)
        }
    }
}
