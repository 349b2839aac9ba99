// Stand-in for com.google.android.youtube.player.YouTubePlayer (YouTube Android Player API). Only the
// calls and listeners the app uses: cueVideo, setPlayerStateChangeListener, Provider,
// OnInitializedListener, PlayerStateChangeListener and ErrorReason.
package com.google.android.youtube.player

interface YouTubePlayer {

    /** Loads the video's details without starting playback. */
    fun cueVideo(videoId: String?)

    fun setPlayerStateChangeListener(listener: PlayerStateChangeListener?)

    /** Something that can set up a player, such as [YouTubePlayerView]. */
    interface Provider {
        fun initialize(developerKey: String, listener: OnInitializedListener)
    }

    interface OnInitializedListener {
        fun onInitializationSuccess(provider: Provider?, player: YouTubePlayer?, wasRestored: Boolean)

        fun onInitializationFailure(provider: Provider?, result: YouTubeInitializationResult?)
    }

    interface PlayerStateChangeListener {
        fun onLoading()

        fun onLoaded(loadedVideoId: String)

        fun onAdStarted()

        fun onVideoStarted()

        fun onVideoEnded()

        fun onError(errorReason: ErrorReason?)
    }

    enum class ErrorReason {
        EMPTY_PLAYLIST,
        NETWORK_ERROR,
        NOT_PLAYABLE,
        INTERNAL_ERROR,
        UNKNOWN
    }
}
