/*
 * Subclasses the platform MediaController from an activity context and exposes a MediaSession
 * token as a property; anchoring is left entirely to the base class.
 */
package br.com.brirebex.maissaude.utils

import android.content.Context
import android.media.session.MediaSession
import android.view.View
import android.widget.ImageButton
import android.widget.MediaController

class FullScreenMediaController(
    private val activityContext: Context,
    val token: MediaSession.Token,
) : MediaController(activityContext) {

    private var imageButton: ImageButton? = null

    override fun setAnchorView(view: View?) {
        super.setAnchorView(view)
    }
}
