// Stand-in for com.google.android.youtube.player.YouTubeBaseActivity (YouTube Android Player API).
// The player belongs to the YouTube app, a host program, so this is a plain activity base class.
package com.google.android.youtube.player

import android.app.Activity

open class YouTubeBaseActivity : Activity()
