/*
 * Doctor holds one professional's profile and can be built two ways: fromJson reads a loosely
 * typed map, and the Parcel constructor rebuilds an instance that writeToParcel flattened for
 * Android. The Parcel constructor and writeToParcel must handle the fields in the same order.
 * fromJson turns missing strings into "" and missing nested maps into empty maps, and passes those
 * empty maps to each nested type's own fromJson. The filter methods report whether the doctor
 * matches any id in a caller's list.
 */
package br.com.brirebex.maissaude.model

import android.os.Parcel
import android.os.Parcelable

import java.util.ArrayList
import java.util.HashMap

/**
 * All properties are mutable and nullable so fromJson can fill them after calling the no-argument
 * constructor. The defaults differ: rating starts at 5.0 and ratingCount at 0, specialties starts
 * null while the other lists start empty.
 */
data class Doctor(
    var id: String? = null,
    var active: Boolean? = false,
    var address: Address? = null,
    var company: Company? = null,
    var companiesIds: List<String>? = emptyList(),
    var documentDoctor: String? = null,
    var email: String? = null,
    var governmentDocumentId: String? = null,
    var insurances: List<Insurance?>? = emptyList(),
    var insurancesIds: List<String>? = emptyList(),
    var isDoctor: IsDoctor? = null,
    var name: String? = null,
    var payment: Payment? = null,
    var phone: String? = null,
    var profileImageUrl: String? = null,
    var rating: Double? = 5.0,
    var ratingCount: Long? = 0L,
    var site: String? = null,
    var socialMedia: SocialMedia? = null,
    var specialties: List<Specialty?>? = null,
    var specialtiesIds: List<String>? = emptyList(),
    var serviceDays: List<ServiceDays?>? = emptyList(),
    var rqe: String? = null,
    ) : Parcelable {
    /**
     * Reads values in exactly the order writeToParcel writes them, so a field that is added or
     * moved must change in both places. The Boolean, Double and Long values go through readValue
     * so a null written by writeValue comes back as null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readValue(Boolean::class.java.classLoader) as? Boolean,
        parcel.readParcelable(Address::class.java.classLoader),
        parcel.readParcelable(Company::class.java.classLoader),
        parcel.createStringArrayList(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.createTypedArrayList(Insurance),
        parcel.createStringArrayList(),
        parcel.readParcelable(IsDoctor::class.java.classLoader),
        parcel.readString(),
        parcel.readParcelable(Payment::class.java.classLoader),
        parcel.readString(),
        parcel.readString(),
        parcel.readValue(Double::class.java.classLoader) as? Double,
        parcel.readValue(Long::class.java.classLoader) as? Long,
        parcel.readString(),
        parcel.readParcelable(SocialMedia::class.java.classLoader),
        parcel.createTypedArrayList(Specialty),
        parcel.createStringArrayList(),
        parcel.createTypedArrayList(ServiceDays),
        parcel.readString()
    )

    /**
     * This order must match the Parcel constructor one for one, or every later field is read from
     * the wrong slot.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeValue(active)
        parcel.writeParcelable(address, flags)
        parcel.writeParcelable(company, flags)
        parcel.writeStringList(companiesIds)
        parcel.writeString(documentDoctor)
        parcel.writeString(email)
        parcel.writeString(governmentDocumentId)
        parcel.writeTypedList(insurances)
        parcel.writeStringList(insurancesIds)
        parcel.writeParcelable(isDoctor, flags)
        parcel.writeString(name)
        parcel.writeParcelable(payment, flags)
        parcel.writeString(phone)
        parcel.writeString(profileImageUrl)
        parcel.writeValue(rating)
        parcel.writeValue(ratingCount)
        parcel.writeString(site)
        parcel.writeParcelable(socialMedia, flags)
        parcel.writeTypedList(specialties)
        parcel.writeStringList(specialtiesIds)
        parcel.writeTypedList(serviceDays)
        parcel.writeString(rqe)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * This is true only when some insurance id appears in filter. A null list or an empty filter
     * gives false through the == true check, and a null element throws because of the !!.
     */
    fun filterInsurances(filter: List<String>) = insurances?.any { filter.contains(it!!.id) } == true

    /**
     * The check is left to IsDoctor.hasAny. A null isDoctor yields false.
     */
    fun filterProfessions(filter: List<String>) = isDoctor?.hasAny(filter) == true

    /**
     * This works like filterInsurances: for example, ids ["a"] against specialties with ids "a"
     * and "b" gives true. A null element throws.
     */
    fun filterSpecialties(filter: List<String>) =  specialties?.any { filter.contains(it!!.id) } == true

    /**
     * The companion is named CREATOR so the Parcelable mechanism can find it by that name.
     */
    companion object CREATOR : Parcelable.Creator<Doctor> {
        fun fromJson(data: HashMap<String, *>): Doctor {
            val doctor = Doctor()
            // A missing id becomes "", but a value of another type throws ClassCastException at
            // this cast.
            doctor.id = data["id"] as String? ?: ""
            doctor.active = data["active"] as Boolean? ?: false

            // A missing address still reaches Address.fromJson as an empty map, so address is
            // whatever that returns rather than null.
            val addressData = data["address"] as HashMap<String, Any>? ?: HashMap()
            doctor.address = Address.fromJson(addressData)
            doctor.documentDoctor = data["documentDoctor"] as String? ?: ""
            doctor.email = data["email"] as String? ?: ""
            val listInsurances = mutableListOf<Insurance?>()
            val insurances = data["insurances"] as ArrayList<HashMap<String, Any>>? ?: ArrayList()
            for (insurance in insurances) {
                // A null entry in the list is swapped for an empty map, so each entry yields one
                // Insurance.
                val insuranceData = insurance ?: HashMap()
                listInsurances.add(Insurance.fromJson(insuranceData))
            }
            doctor.insurances = listInsurances
            doctor.insurancesIds = data["insurancesIds"] as List<String>? ?: emptyList()
            doctor.governmentDocumentId = data["governmentDocumentId"] as String? ?: ""
            doctor.rqe = data["rqe"] as String? ?: ""
            val isDoctorData = data["isDoctor"] as HashMap<String, Any>? ?: HashMap()
            doctor.isDoctor = IsDoctor.fromJson(isDoctorData)
            val paymentData = data["payment"] as HashMap<String, Any>? ?: HashMap()
            doctor.payment = Payment.fromJson(paymentData)
            // name, phone and profileImageUrl stay null when absent, unlike the other strings that
            // fall back to "".
            doctor.name = data["name"] as String?
            doctor.phone = data["phone"] as String?
            doctor.profileImageUrl = data["profileImageUrl"] as String?
            val listSpecialties = mutableListOf<Specialty?>()
            val specialties = data["specialties"] as ArrayList<HashMap<String, Any>>? ?: ArrayList()
            for (specialty in specialties) {
                val specialtyData = specialty ?: HashMap()
                listSpecialties.add(Specialty.fromJson(specialtyData))
            }
            doctor.specialties = listSpecialties
            doctor.specialtiesIds = data["specialtiesIds"] as List<String>? ?: emptyList()
            // Whole numbers are widened: an Int of 4 becomes 4.0. A missing rating yields null and
            // replaces the 5.0 default, and any other number type, such as Float, throws at the
            // cast.
            doctor.rating =  when (val value = data["rating"]) {
                is Int -> value.toDouble()
                is Long -> value.toDouble()
                else -> value as Double?
            }
            // A missing count becomes 0; an Int count is widened like the rating.
            doctor.ratingCount = (data["ratingCount"] as Number?)?.toLong() ?: 0
            doctor.companiesIds = data["companiesIds"] as List<String>? ?: emptyList()
            doctor.site = data["site"] as String? ?: ""
            val socialMediasData = data["socialMedia"] as HashMap<String, Any>? ?: HashMap()
            doctor.socialMedia = SocialMedia.fromJson(socialMediasData)

            val listServiceDays = mutableListOf<ServiceDays?>()
            // Service days follow the same null-entry handling as insurances and specialties.
            val serviceDays = data["serviceDays"] as ArrayList<HashMap<String, Any>>? ?: ArrayList()
            for (serviceDay in serviceDays) {
                val serviceDayData = serviceDay ?: HashMap()
                listServiceDays.add(ServiceDays.fromJson(serviceDayData))
            }
            doctor.serviceDays = listServiceDays

            return doctor
        }

        /**
         * Defers to the Parcel constructor, which reads the fields in writeToParcel's order.
         */
        override fun createFromParcel(parcel: Parcel): Doctor {
            return Doctor(parcel)
        }

        /**
         * The array elements are all null for the caller to fill.
         */
        override fun newArray(size: Int): Array<Doctor?> {
            return arrayOfNulls(size)
        }
    }
}
