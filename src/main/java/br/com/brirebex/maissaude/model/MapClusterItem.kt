/*
 * Wraps one map point for clustering, storing a LatLng built from the given coordinates, a title
 * and an arbitrary tag the caller can use to find its source object.
 */
package br.com.brirebex.maissaude.model

import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.clustering.ClusterItem

class MapClusterItem : ClusterItem {
    override fun getSnippet(): String? = null
    val tag: Any
    private val title: String
    private val snippet: String
    private val position: LatLng

    constructor(lat: Double, lng: Double, title: String, snippet: String = "", tag: Any) {
        position = LatLng(lat, lng)
        this.title = title
        this.snippet = snippet
        this.tag = tag
    }

    override fun getPosition(): LatLng {
        return position
    }

    override fun getTitle(): String? {
        return title
    }
}
