package br.com.brirebex.maissaude.model

import android.content.Context
import android.os.Parcel
import android.os.Parcelable

import java.util.HashMap

/**
 * Kind of a company, one flag per kind the explore filters know (onlyClinics, onlyHospitals,
 * onlyHealthUnits). Stored under "typeCompany" as {"clinic": Boolean, "hospital": Boolean,
 * "healthUnit": Boolean}.
 */
data class CompanyType(
    var clinic: Boolean? = false,
    var hospital: Boolean? = false,
    var healthUnit: Boolean? = false
) : Parcelable {
    /**
     * readValue pairs with writeValue so a null flag survives; order must match writeToParcel.
     */
    constructor(parcel: Parcel) : this(
        parcel.readValue(Boolean::class.java.classLoader) as? Boolean,
        parcel.readValue(Boolean::class.java.classLoader) as? Boolean,
        parcel.readValue(Boolean::class.java.classLoader) as? Boolean
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(clinic)
        parcel.writeValue(hospital)
        parcel.writeValue(healthUnit)
    }

    override fun describeContents() = 0

    /**
     * The label to show for this kind, or null when no flag is true. A health unit wins over a
     * hospital, and a hospital over a clinic.
     */
    fun getString(context: Context): String? = when {
        healthUnit == true -> "Unidade de Saúde"
        hospital == true -> "Hospital"
        clinic == true -> "Clínica"
        else -> null
    }

    companion object CREATOR : Parcelable.Creator<CompanyType> {

        /**
         * A null map gives null. A missing or null flag becomes false; a non-Boolean value throws
         * ClassCastException.
         */
        fun fromJson(data: HashMap<String, *>?): CompanyType? {
            if (data == null) return null
            return CompanyType().apply {
                clinic = data["clinic"] as Boolean? ?: false
                hospital = data["hospital"] as Boolean? ?: false
                healthUnit = data["healthUnit"] as Boolean? ?: false
            }
        }

        override fun createFromParcel(parcel: Parcel): CompanyType = CompanyType(parcel)
        override fun newArray(size: Int): Array<CompanyType?> = arrayOfNulls(size)
    }
}
