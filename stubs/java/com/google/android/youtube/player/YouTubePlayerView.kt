// Stand-in for com.google.android.youtube.player.YouTubePlayerView (YouTube Android Player API). The
// real player runs inside the YouTube app, a host program; this view plays nothing. It hands over
// a player that records the cued video and shows its id, so a user sees which video is cued.
package com.google.android.youtube.player

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

class YouTubePlayerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs), YouTubePlayer.Provider {

    private val handler = Handler(Looper.getMainLooper())

    private val label = TextView(context).apply {
        gravity = Gravity.CENTER
    }

    private val player = StandInPlayer()

    /** The id of the video last cued, or null before any. */
    val cuedVideoId: String?
        get() = player.videoId

    init {
        addView(
            label,
            LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        )
    }

    /** Hands [listener] the player on the main thread; the key is not checked. */
    override fun initialize(developerKey: String, listener: YouTubePlayer.OnInitializedListener) {
        handler.post { listener.onInitializationSuccess(this, player, false) }
    }

    private inner class StandInPlayer : YouTubePlayer {
        var videoId: String? = null
        private var stateListener: YouTubePlayer.PlayerStateChangeListener? = null

        override fun cueVideo(videoId: String?) {
            this.videoId = videoId
            label.text = if (videoId == null) "" else "Vídeo: $videoId"
            // The answer comes later, as from the real player, so a listener set right after
            // cueVideo still hears it.
            handler.post {
                val listener = stateListener ?: return@post
                listener.onLoading()
                if (videoId.isNullOrEmpty()) {
                    listener.onError(YouTubePlayer.ErrorReason.NOT_PLAYABLE)
                } else {
                    listener.onLoaded(videoId)
                }
            }
        }

        override fun setPlayerStateChangeListener(listener: YouTubePlayer.PlayerStateChangeListener?) {
            stateListener = listener
        }
    }
}
