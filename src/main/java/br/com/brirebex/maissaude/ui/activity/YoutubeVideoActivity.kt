/*
 * Plays a single YouTube video whose id comes from the "videoId" extra, using the YouTube Android
 * Player API with the key from a string resource. On a fresh initialization the video is cued and
 * this activity listens for state changes. The activity closes when initialization fails or the
 * video ends, and the other state callbacks do nothing.
 */
package br.com.brirebex.maissaude.ui.activity

import android.os.Bundle
import br.com.brirebex.maissaude.R
import com.google.android.youtube.player.YouTubeBaseActivity
import com.google.android.youtube.player.YouTubeInitializationResult
import com.google.android.youtube.player.YouTubePlayer
import com.google.android.youtube.player.YouTubePlayerView

class YoutubeVideoActivity : YouTubeBaseActivity(), YouTubePlayer.OnInitializedListener, YouTubePlayer.PlayerStateChangeListener {
    private var videoId: String? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_youtube_video)
        videoId = intent.getStringExtra("videoId")
        if (videoId == null) {
            // finish() does not return, so the player view below is still initialized.
            finish()
        }
        val youTubePlayerView = findViewById<YouTubePlayerView>(R.id.youtubePlayerView)
        youTubePlayerView.initialize(getString(R.string.youtubeApiKey), this)
    }

    override fun onInitializationSuccess(
        provider: YouTubePlayer.Provider?,
        player: YouTubePlayer?,
        wasRestored: Boolean
    ) {
        if (player != null) {
            // On a restored player the earlier state is kept, so the video is cued and the
            // listener is set only on a fresh start.
            if (!wasRestored) {
                player.cueVideo(videoId)
                player.setPlayerStateChangeListener(this)
            }
        }
    }


    override fun onInitializationFailure(
        provider: YouTubePlayer.Provider?,
        result: YouTubeInitializationResult?
    ) {
        finish()
    }

    override fun onAdStarted() {
    }

    override fun onError(errorReason: YouTubePlayer.ErrorReason?) {
    }

    override fun onLoaded(loadedVideoId: String) {
    }

    override fun onLoading() {
    }

    override fun onVideoEnded() {
        // Leaves the screen as a back press would, once playback reaches the end.
        onBackPressed()
    }

    override fun onVideoStarted() {
    }
}
