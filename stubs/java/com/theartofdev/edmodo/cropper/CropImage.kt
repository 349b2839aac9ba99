// Stand-in for com.theartofdev.edmodo.cropper.CropImage (the Android image cropper library), which
// the registry does not serve. Only the members the app calls: activity(uri).start(activity),
// getActivityResult(data) and the request and error codes.
package com.theartofdev.edmodo.cropper

import android.app.Activity
import android.content.Intent
import android.net.Uri

object CropImage {
    /** Request code the crop screen is started with. */
    const val CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203

    /** Result code of the crop screen when the picture could not be read or written. */
    const val CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE = 204

    internal const val EXTRA_ERROR = "com.theartofdev.edmodo.cropper.EXTRA_ERROR"

    /** Starts building the crop screen for the picture at [uri]. */
    @JvmStatic
    fun activity(uri: Uri?): ActivityBuilder = ActivityBuilder(uri)

    /**
     * Reads the crop screen's answer: the cropped picture's uri on success, or the error when the
     * result code is [CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE]. Without data both are null.
     */
    @JvmStatic
    fun getActivityResult(data: Intent?): ActivityResult {
        if (data == null) return ActivityResult(null, null)
        @Suppress("DEPRECATION")
        val error = data.getSerializableExtra(EXTRA_ERROR) as? Exception
        return ActivityResult(data.data, error)
    }

    class ActivityBuilder internal constructor(private val source: Uri?) {
        /** Opens the crop screen; its answer comes to [activity]'s onActivityResult. */
        fun start(activity: Activity) {
            val intent = Intent(activity, CropImageActivity::class.java)
            intent.data = source
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            @Suppress("DEPRECATION")
            activity.startActivityForResult(intent, CROP_IMAGE_ACTIVITY_REQUEST_CODE)
        }
    }

    class ActivityResult(val uri: Uri?, val error: Exception?)
}
