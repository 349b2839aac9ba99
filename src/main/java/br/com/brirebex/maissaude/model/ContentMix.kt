package br.com.brirebex.maissaude.model

/**
 * A "playlists" document. selectVideos is mutable because the videos of several mixes are merged
 * into the first mix's list.
 */
data class ContentMix(
    var selectVideos: MutableList<PlaylistVideo>? = mutableListOf()
)
