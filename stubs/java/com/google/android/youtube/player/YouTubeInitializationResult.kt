// Stand-in for com.google.android.youtube.player.YouTubeInitializationResult (YouTube Android Player
// API): why a player could not be set up.
package com.google.android.youtube.player

enum class YouTubeInitializationResult {
    SUCCESS,
    INTERNAL_ERROR,
    NETWORK_ERROR,
    SERVICE_MISSING,
    SERVICE_DISABLED,
    INVALID_APPLICATION_SIGNATURE,
    UNKNOWN_ERROR
}
