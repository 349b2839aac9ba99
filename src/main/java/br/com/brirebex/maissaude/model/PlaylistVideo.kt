package br.com.brirebex.maissaude.model

/**
 * One video of a content mix. urlString is the playable address; imgUrl and storyImgUrl are its
 * thumbnails. order sorts the videos when several mixes are merged.
 */
data class PlaylistVideo(
    var id: String? = null,
    var name: LanguageObject? = null,
    var urlString: String? = null,
    var imgUrl: String? = null,
    var storyImgUrl: String? = null,
    var order: Long? = null
)
