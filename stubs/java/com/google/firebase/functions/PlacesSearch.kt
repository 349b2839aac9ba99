// Part of the stand-in for Firebase Functions (not served by the registry): the callable
// "search-listPlacesCall", a search over the Firestore stand-in's active companies and their
// professionals, answered as {"hits": [company maps]} in the form Company.fromJson reads.
package com.google.firebase.functions

import android.util.Log
import com.google.firebase.firestore.FirebaseFirestore
import java.text.Normalizer
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

internal object PlacesSearch {
    const val NAME = "search-listPlacesCall"

    /** How far from the given lat/lng a company may be, unless the call sets disableAroundRadius. */
    const val SEARCH_RADIUS_METERS = 50_000.0

    private const val EARTH_RADIUS_METERS = 6_371_000.0
    private const val TAG = "FunctionsStandIn"

    /**
     * The request is the map the app sends: "search" (text, may be empty or null), "lat"/"lng"
     * (null when the location is unknown), "disableAroundRadius", the switches "onlyHospitals",
     * "onlyClinics", "onlyHealthUnits" (null counts as false) and the lists "professions",
     * "insurances", "specialties" (null counts as empty).
     *
     * A company of `companies` with active true is a hit when all of these hold:
     * - each word of the search text (case and accents ignored) is in its name, or each is in
     *   the name of one of its professionals (the `doctors` documents named by its doctorsIds,
     *   leaving out those with active false); an empty text matches every company;
     * - with lat/lng given and the radius not disabled, its "_geoloc" is within
     *   [SEARCH_RADIUS_METERS] (haversine);
     * - with any type switch on, its "typeCompany" has the flag of a switched kind
     *   (hospital, clinic, healthUnit);
     * - with any of the three lists non-empty, one of its professionals matches every non-empty
     *   list, read as Doctor's filter functions read them: a profession is a true flag of
     *   "isDoctor", an insurance or a specialty is the "id" of an entry of "insurances" or
     *   "specialties".
     * Each hit is a copy of the company's fields plus "id" (its document id), "_geoloc" holding
     * Double lat/lng; hits come nearest first when lat/lng are given, else by name.
     */
    fun listPlaces(data: Any?): Any? {
        val request = data as? Map<*, *> ?: emptyMap<Any?, Any?>()
        val words = normalize(request["search"] as? String ?: "").split(Regex("\\s+")).filter { it.isNotEmpty() }
        val lat = (request["lat"] as? Number)?.toDouble()
        val lng = (request["lng"] as? Number)?.toDouble()
        val aroundRadius = request["disableAroundRadius"] != true && lat != null && lng != null
        val onlyHospitals = request["onlyHospitals"] == true
        val onlyClinics = request["onlyClinics"] == true
        val onlyHealthUnits = request["onlyHealthUnits"] == true
        val professions = strings(request["professions"])
        val insurances = strings(request["insurances"])
        val specialties = strings(request["specialties"])

        val firestore = FirebaseFirestore.getInstance()
        // The stand-in's tasks are complete on return, so their results can be read at once.
        val companies = firestore.collection("companies").whereEqualTo("active", true).get().result

        val hits = ArrayList<Pair<Double, HashMap<String, Any?>>>()
        for (company in companies) {
            val fields = HashMap<String, Any?>(company.data ?: continue)
            val professionals = strings(fields["doctorsIds"])
                .mapNotNull { id -> firestore.collection("doctors").document(id).get().result.data }
                .filter { it["active"] != false }

            if (words.isNotEmpty() && !matches(fields["name"], words) && professionals.none { matches(it["name"], words) }) continue

            val position = geoloc(fields)
            val distance = if (lat != null && lng != null && position != null) {
                haversine(lat, lng, position.first, position.second)
            } else {
                Double.MAX_VALUE
            }
            if (aroundRadius && distance > SEARCH_RADIUS_METERS) continue

            if (onlyHospitals || onlyClinics || onlyHealthUnits) {
                val type = fields["typeCompany"] as? Map<*, *> ?: emptyMap<Any?, Any?>()
                val kindMatches = (onlyHospitals && type["hospital"] == true) ||
                    (onlyClinics && type["clinic"] == true) ||
                    (onlyHealthUnits && type["healthUnit"] == true)
                if (!kindMatches) continue
            }

            if (professions.isNotEmpty() || insurances.isNotEmpty() || specialties.isNotEmpty()) {
                val anyProfessional = professionals.any { professional ->
                    val flags = professional["isDoctor"] as? Map<*, *> ?: emptyMap<Any?, Any?>()
                    (professions.isEmpty() || professions.any { flags[it] == true }) &&
                        (insurances.isEmpty() || ids(professional["insurances"]).any { it in insurances }) &&
                        (specialties.isEmpty() || ids(professional["specialties"]).any { it in specialties })
                }
                if (!anyProfessional) continue
            }

            fields["id"] = company.id
            if (position != null) fields["_geoloc"] = hashMapOf("lat" to position.first, "lng" to position.second)
            hits.add(distance to fields)
        }

        val ordered = if (lat != null && lng != null) {
            hits.sortedBy { it.first }
        } else {
            hits.sortedBy { normalize(it.second["name"] as? String ?: "") }
        }
        Log.i(TAG, "$NAME: ${ordered.size} hits for \"${request["search"]}\"")
        return hashMapOf<String, Any?>("hits" to ordered.mapTo(ArrayList()) { it.second })
    }

    /** Lat/lng of a company from "_geoloc", else from its address; null when it has neither. */
    private fun geoloc(fields: Map<String, Any?>): Pair<Double, Double>? {
        val geoloc = fields["_geoloc"] as? Map<*, *>
        val lat = (geoloc?.get("lat") as? Number)?.toDouble()
        val lng = (geoloc?.get("lng") as? Number)?.toDouble()
        if (lat != null && lng != null) return lat to lng
        val address = fields["address"] as? Map<*, *> ?: return null
        val addressLat = (address["latitude"] as? Number)?.toDouble() ?: return null
        val addressLng = (address["longitude"] as? Number)?.toDouble() ?: return null
        return addressLat to addressLng
    }

    private fun haversine(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1)
        val dLng = Math.toRadians(lng2 - lng1)
        val a = sin(dLat / 2).pow(2) + cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLng / 2).pow(2)
        return 2 * EARTH_RADIUS_METERS * asin(sqrt(a))
    }

    private fun matches(name: Any?, words: List<String>): Boolean {
        val text = normalize(name as? String ?: return false)
        return words.all { text.contains(it) }
    }

    /** Lower case without accents, so "clínica" and "CLINICA" read the same. */
    private fun normalize(text: String): String =
        Normalizer.normalize(text.lowercase(), Normalizer.Form.NFD).replace(Regex("\\p{M}+"), "").trim()

    private fun strings(value: Any?): List<String> = (value as? List<*>)?.mapNotNull { it?.toString() } ?: emptyList()

    private fun ids(value: Any?): List<String> =
        (value as? List<*>)?.mapNotNull { (it as? Map<*, *>)?.get("id")?.toString() } ?: emptyList()
}
