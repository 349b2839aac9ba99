/*
 * Holds eight nullable yes/no flags for kinds of professional, built either from a string-keyed
 * map by fromJson or from an Android Parcel. writeToParcel and the Parcel constructor handle the
 * fields positionally, without keys, so both must keep the same fixed order. hasAny tests the
 * flags against a list of profession names.
 */
package br.com.brirebex.maissaude.model

import android.os.Parcel
import android.os.Parcelable

data class IsDoctor (
        var doctor: Boolean? = false,
        var nutritionist: Boolean? = false,
        var physiotherapist: Boolean? = false,
        var psychologist: Boolean? = false,
        var personal: Boolean? = false,
        var dentist: Boolean? = false,
        var therapist: Boolean? = false,
        var caretaker: Boolean? = false
) : Parcelable {
        /**
         * Reads the eight values back in exactly the order writeToParcel wrote them; readValue
         * gives null for a written null, and as? turns any non-Boolean result into null rather
         * than throwing.
         */
        constructor(parcel: Parcel) : this(
                parcel.readValue(Boolean::class.java.classLoader) as? Boolean,
                parcel.readValue(Boolean::class.java.classLoader) as? Boolean,
                parcel.readValue(Boolean::class.java.classLoader) as? Boolean,
                parcel.readValue(Boolean::class.java.classLoader) as? Boolean,
                parcel.readValue(Boolean::class.java.classLoader) as? Boolean,
                parcel.readValue(Boolean::class.java.classLoader) as? Boolean,
                parcel.readValue(Boolean::class.java.classLoader) as? Boolean,
                parcel.readValue(Boolean::class.java.classLoader) as? Boolean
        )

        override fun writeToParcel(parcel: Parcel, flags: Int) {
                // writeValue stores a type tag with each value, so a null flag survives the round
                // trip instead of becoming false.
                parcel.writeValue(doctor)
                parcel.writeValue(nutritionist)
                parcel.writeValue(physiotherapist)
                parcel.writeValue(psychologist)
                parcel.writeValue(personal)
                parcel.writeValue(dentist)
                parcel.writeValue(therapist)
                parcel.writeValue(caretaker)
        }

        /**
         * Zero means the parcel carries no file descriptors or other special objects.
         */
        override fun describeContents(): Int {
                return 0
        }

        companion object CREATOR : Parcelable.Creator<IsDoctor> {
                private val professions = listOf("doctor", "nutritionist", "physiotherapist", "psychologist",
                        "personal", "dentist", "therapist", "caretaker")

                override fun createFromParcel(parcel: Parcel): IsDoctor {
                        return IsDoctor(parcel)
                }

                override fun newArray(size: Int): Array<IsDoctor?> {
                        return arrayOfNulls(size)
                }

                /**
                 * Missing keys and null values both become false, so every flag of the result is
                 * non-null; a present value of another type, such as a string, makes the cast
                 * throw ClassCastException.
                 */
                fun fromJson(data: HashMap<String, *>): IsDoctor {
                        val isDoctor = IsDoctor()
                        isDoctor.doctor = data["doctor"] as Boolean? ?: false
                        isDoctor.nutritionist = data["nutritionist"] as Boolean? ?: false
                        isDoctor.physiotherapist = data["physiotherapist"] as Boolean? ?: false
                        isDoctor.psychologist = data["psychologist"] as Boolean? ?: false
                        isDoctor.personal = data["personal"] as Boolean? ?: false
                        isDoctor.dentist = data["dentist"] as Boolean? ?: false
                        isDoctor.therapist = data["therapist"] as Boolean? ?: false
                        isDoctor.caretaker = data["caretaker"] as Boolean? ?: false
                        return isDoctor
                }
        }

        /**
         * Returns true at the first name in filter whose flag is true; unknown names and null or
         * false flags are skipped, and an empty filter gives false. For example, ["dentist", "x"]
         * with dentist = true returns true on the first entry.
         */
        fun hasAny(filter: List<String>): Boolean {
                for (prof in filter) {
                        when (prof) {
                                "doctor" -> if (this.doctor == true) { return true }
                                "nutritionist" -> if (this.nutritionist == true) { return true }
                                "physiotherapist" -> if (this.physiotherapist == true) { return true }
                                "psychologist" -> if (this.psychologist == true) { return true }
                                "dentist" -> if (this.dentist == true) { return true }
                                "therapist" -> if (this.therapist == true) { return true }
                                "personal" -> if (this.personal == true) { return true }
                                "caretaker" -> if (this.caretaker == true) { return true }
                        }
                }
                return false
        }
}
