/*
 * Plays the videos of a content mix as an ExoPlayer playlist, taking the mix from the doctor or
 * the company view model as the intent's flag says, and starting at the intent's index. onCreate
 * reads the extras and screen size and reports a view of the opening video. The lifecycle methods
 * build the player in initializePlayer and free it in releasePlayer, which saves the window,
 * position and playWhenReady so the next build resumes there. initializePlayer draws one progress
 * bar per playable video and starts a once-per-second loop that fills them. PlaybackStateListener
 * keeps currentPlaylistIndex in step with the player, and taps on either half of the view go to
 * the previous or next video.
 */
package br.com.brirebex.maissaude.ui.activity

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.util.Log
import android.util.TypedValue
import android.view.MotionEvent
import android.view.Surface
import android.view.WindowManager
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.get
import br.com.brirebex.maissaude.R
import br.com.brirebex.maissaude.model.ContentMix
import br.com.brirebex.maissaude.ui.viewmodel.CurrentCompanyViewModel
import br.com.brirebex.maissaude.ui.viewmodel.DoctorViewModel
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.util.Util
import com.google.android.material.progressindicator.LinearProgressIndicator

class VideoActivity : AppCompatActivity() {
    private val TAG: String = "VideoActivity"
    private val doctorViewModel = DoctorViewModel.getInstance()
    private val companyViewModel = CurrentCompanyViewModel.getInstance()
    /**
     * Holds this activity so that item changes can update its fields. It is attached to each new
     * player and detached in releasePlayer before the player is released.
     */
    private val playbackStateListener: PlaybackStateListener = PlaybackStateListener(this)
    private var playWhenReady = false
    private lateinit var videoView:PlayerView
    private var isFromDoctors = true
    /**
     * Milliseconds into the current item. releasePlayer saves it, the progress loop overwrites it
     * each second, and initializePlayer seeks to it.
     */
    private var playbackPosition = 0L
    private var contentMix: ContentMix? = null
    private var player: SimpleExoPlayer? = null
    private lateinit var viewGroup: LinearLayout
    private val handler = Handler(Looper.getMainLooper())
    /**
     * The item the progress bars treat as current. The listener moves it, while playlistIndex is
     * only the window to seek to when a player is built.
     */
    private var currentPlaylistIndex = 0
    private var playlistIndex = 0
    /**
     * Number of media items, which is also the number of bars in videoLinearLayout.
     */
    private var videoListSize = 0
    /**
     * Read once in onCreate, so the tap split point stays at half of this width after a later
     * rotation.
     */
    private var screenWidth = 0
    private var screenHeight = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video)
        videoView = findViewById(R.id.videoView)
        playlistIndex = intent.getIntExtra("index", 0)
        // The extra defaults to true, so the doctor view model is used when the intent does not
        // say.
        isFromDoctors = intent.getBooleanExtra("isFromDoctors", isFromDoctors)
        currentPlaylistIndex = playlistIndex
        // Read once. If the view model holds no mix, the playlist stays empty and no bars are
        // drawn.
        contentMix = if(isFromDoctors){
             doctorViewModel.contentMix.value
        }else{
             companyViewModel.contentMix.value
        }
        Log.i(TAG, "onCreate: ${playlistIndex}")
        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        screenWidth = displayMetrics.widthPixels
        screenHeight = displayMetrics.heightPixels

        // The index counts only playable videos. With selectVideos [A with url, B without, C with
        // url], index 1 means C, matching the player's second item.
        if(playableVideos()?.getOrNull(playlistIndex)?.id!= null){
            doctorViewModel.incrementView( playableVideos()?.getOrNull(playlistIndex)?.id!!, "videos")
        }
    }

    /**
     * The videos that have a url, in order: the player's playlist positions index this list, as
     * the mix's list on the doctor and clinic screens does.
     */
    private fun playableVideos() = contentMix?.selectVideos?.filter { !it.urlString.isNullOrEmpty() }

    private fun setupVideoProgress(videoNumber:Int){
        viewGroup = findViewById(R.id.videoLinearLayout)
        // The player is built again on each return, so the bars of the previous one go first.
        viewGroup.removeAllViews()
        // With zero videos the range 1..0 is empty and the layout is left cleared.
        for (i in 1..videoNumber){
            val progressBar = LinearProgressIndicator(this)
            val layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            layoutParams.weight = 1.0f

            // The 8 dp margin is converted with the screen density, so at density 2.0 it becomes
            // 16 px.
            val marginEndInDp = 8 // desired end margin in dp
            val metrics = resources.displayMetrics
            val marginEndInPx =
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, marginEndInDp.toFloat(), metrics)
                    .toInt()

            layoutParams.marginEnd = marginEndInPx
            progressBar.layoutParams = layoutParams
           viewGroup.addView(progressBar)
        }

    }


    private fun initializePlayer() {
        player = SimpleExoPlayer.Builder(this).build()
        videoView.player = player
        // position in the player's playlist; videos without a url are skipped
        var mediaIndex = 0
        // Walks every video but adds only those with a url. mediaIndex counts the added ones, so
        // [A, B without url, C] gives positions 0 and 1.
        for(i in 0 until (contentMix?.selectVideos?.size?:0)) {
            if(!contentMix?.selectVideos?.get(i)?.urlString.isNullOrEmpty()){
                // The media id stores the playlist position as text, and the listener parses it
                // back to index playableVideos.
                val videoItem = MediaItem.Builder()
                    .setUri(contentMix!!.selectVideos?.get(i)?.urlString!!)
                    .setMediaId(mediaIndex.toString())
                    .build()
                player?.addMediaItem(mediaIndex, videoItem)
                mediaIndex++
                Log.i(TAG, "initializePlayer: ${i}")
            }
        }

        player?.let {
            videoListSize = it.mediaItemCount
            setupVideoProgress(it.mediaItemCount)
        }
        // Applies the value saved by releasePlayer. It starts false, before any player exists.
        player?.playWhenReady = playWhenReady
        // If the seek throws, for example for an index past the last item, playback falls back to
        // the first item at the saved position.
        try {
            player?.seekTo(playlistIndex, playbackPosition)
        }catch (e:Exception){
            playlistIndex = 0
            currentPlaylistIndex = 0
            player?.seekTo(0, playbackPosition)
        }
        // Added after the seek, so the opening video, counted in onCreate, is not counted twice.
        player?.addListener(playbackStateListener)
        player?.prepare()
        player?.play()
        // Starts the once-per-second progress loop, which releasePlayer cancels. Without bars there
        // is nothing to update.
        if (videoListSize > 0) handler.post(updateTask)
        // Only ACTION_DOWN is acted on, and every event is consumed by returning true. In each
        // rotation a tap at or left of half the width goes back and any other goes forward, so
        // with a width of 1080, x = 540 goes back and x = 541 goes forward.
        videoView.setOnTouchListener { view, motionEvent ->
            view.performClick()
            when (motionEvent.action){
                MotionEvent.ACTION_DOWN -> {
                    val x = motionEvent.x.toInt()
                    val wm = getSystemService(Context.WINDOW_SERVICE) as WindowManager
                    val rotation = wm.defaultDisplay.orientation
                    if(
                        (x <= screenWidth / 2 && rotation == Surface.ROTATION_90)
                        ||
                        (x <= screenWidth / 2 && rotation == Surface.ROTATION_270)
                    ){
                        if (player?.hasPrevious() == true){
                            player?.previous()
                        }
                    }
                    else if(rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270){
                        if (player?.hasNext() == true){
                            player?.next()
                        }
                    }
                    else {
                        if(
                            (x <= screenWidth / 2 && rotation == Surface.ROTATION_0)
                            ||
                            (x <= screenWidth / 2 && rotation == Surface.ROTATION_180)
                        ){
                            if (player?.hasPrevious() == true){
                                player?.previous()
                            }
                        }
                        else{
                            if (player?.hasNext() == true){
                                player?.next()
                            }
                        }
                    }

                }
            }
            true
        }
    }

    /**
     * Runs one progress update, which posts this same task again, making a loop until
     * releasePlayer removes it.
     */
    private val updateTask = Runnable {
        updateProgressIndicator()
    }

    private fun updateProgressIndicator() {
        Log.i(TAG, "initializePlayer: aaaa")
        playbackPosition = player?.currentPosition!!
        (viewGroup[currentPlaylistIndex] as LinearProgressIndicator)
            .setProgress((playbackPosition.toInt()*100/player?.duration!!.toInt()))
        // Bars before the current item are full and bars after it are empty, so skipping back or
        // forward redraws them all.
        for (i in 0 until  currentPlaylistIndex) {
            (viewGroup[i] as LinearProgressIndicator).setProgress(100)
        }
        for (j in currentPlaylistIndex+1 until videoListSize) {
            (viewGroup[j] as LinearProgressIndicator).setProgress(0)
        }
        // Posting again keeps the loop going every second on the main looper.
        handler.postDelayed(updateTask, 1000)
    }

    /**
     * Saves playWhenReady, the video and the position so the next initializePlayer can restore
     * them.
     */
    private fun releasePlayer() {
        // Stops the loop first, because it reads the player, which is set to null below.
        handler.removeCallbacks(updateTask)
        player?.let {
            playWhenReady = it.playWhenReady
            playbackPosition = it.currentPosition
            // Becomes playlistIndex, the window initializePlayer seeks to on the next build.
            playlistIndex = it.currentWindowIndex
            it.removeListener(playbackStateListener)
            it.release()
            player = null
        }
    }

    private class PlaybackStateListener(val videoActivity: VideoActivity) :
        Player.Listener {
        /**
         * Called on each item change, including automatic moves to the next video and skips from
         * the tap handler.
         */
        override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
            super.onMediaItemTransition(mediaItem, reason)
            Log.i("VideoActivity", "onMediaItemTransition: $reason ${mediaItem?.mediaId}")
            // Parses the position stored as media id in initializePlayer and uses it to find the
            // same video among the playable ones.
            val index = mediaItem?.mediaId?.toInt()!!
            val video = videoActivity.playableVideos()?.get(index)
            if(video != null){
                videoActivity.currentPlaylistIndex = index
                videoActivity.doctorViewModel.incrementView(
                    video.id!!,
                    "videos"
                )
            }
        }


    }

    /**
     * On API 24 and later the player lives from onStart to onStop, so it keeps playing while
     * visible in multi-window. Older levels use onResume and onPause instead.
     */
    override fun onStart() {
        super.onStart()
        if (Util.SDK_INT > Build.VERSION_CODES.M) {
            initializePlayer()
        }
    }

    override fun onResume() {
        super.onResume()
        // Also builds the player when none exists, which covers a resume without a matching start
        // build.
        if (Util.SDK_INT <= Build.VERSION_CODES.M || player == null) {
            initializePlayer()
        }
    }

    override fun onPause() {
        super.onPause()
        if (Util.SDK_INT <= Build.VERSION_CODES.M) {
            releasePlayer()
        }
    }

    override fun onStop() {
        super.onStop()
        if (Util.SDK_INT > Build.VERSION_CODES.M) {
            releasePlayer()
        }
    }
}
