// Stand-in for com.theartofdev.edmodo.cropper.CropImageActivity (the crop screen of the Android image
// cropper library), which the registry does not serve. A plain screen: a preview of the centred
// square that will be kept, a "Cortar" button that crops it into a new JPEG file in the cache
// folder, and a "Cancelar" button.
package com.theartofdev.edmodo.cropper

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class CropImageActivity : Activity() {

    private var square: Bitmap? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The kept area is always the centred square of the upright picture. The library's crop
        // screen instead lets the user move and resize the crop window and rotate or flip the
        // picture.
        val cropped = try {
            centredSquare(decode(intent.data))
        } catch (e: Exception) {
            finishWithError(e)
            return
        }
        square = cropped

        val preview = ImageView(this).apply {
            scaleType = ImageView.ScaleType.FIT_CENTER
            adjustViewBounds = true
            setImageBitmap(cropped)
        }
        val cancelButton = Button(this).apply {
            text = "Cancelar"
            tag = TAG_CANCEL
            setOnClickListener {
                setResult(RESULT_CANCELED)
                finish()
            }
        }
        val cropButton = Button(this).apply {
            text = "Cortar"
            tag = TAG_CROP
            setOnClickListener { crop() }
        }
        val buttons = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.END
            addView(cancelButton)
            addView(cropButton)
        }
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(
                preview,
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f)
            )
            addView(
                buttons,
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            )
        }
        setContentView(root)
    }

    /** Writes the square to a new JPEG file in the cache folder and answers its uri. */
    private fun crop() {
        val bitmap = square ?: return
        try {
            val file = File.createTempFile("cropped_", ".jpg", cacheDir)
            FileOutputStream(file).use { out ->
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)) {
                    throw IOException("Could not encode the cropped image")
                }
            }
            setResult(RESULT_OK, Intent().setData(Uri.fromFile(file)))
            finish()
        } catch (e: Exception) {
            finishWithError(e)
        }
    }

    private fun finishWithError(error: Exception) {
        setResult(
            CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE,
            Intent().putExtra(CropImage.EXTRA_ERROR, error)
        )
        finish()
    }

    /** Decodes the picture, scaled down so its longest side stays near [MAX_SIDE], and upright. */
    private fun decode(uri: Uri?): Bitmap {
        if (uri == null) throw IllegalArgumentException("No image to crop")
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        openStream(uri).use { BitmapFactory.decodeStream(it, null, bounds) }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw IOException("Could not decode the image at $uri")
        }
        var sample = 1
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= MAX_SIDE) {
            sample *= 2
        }
        val options = BitmapFactory.Options().apply { inSampleSize = sample }
        val bitmap = openStream(uri).use { BitmapFactory.decodeStream(it, null, options) }
            ?: throw IOException("Could not decode the image at $uri")
        val degrees = try {
            openStream(uri).use { rotationOf(ExifInterface(it)) }
        } catch (e: Exception) {
            0
        } catch (e: LinkageError) {
            // Orientation is optional: a picture whose metadata cannot be read stays as decoded.
            0
        }
        if (degrees == 0) return bitmap
        val matrix = Matrix().apply { postRotate(degrees.toFloat()) }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }

    private fun openStream(uri: Uri) = contentResolver.openInputStream(uri)
        ?: throw IOException("Could not open $uri")

    private fun rotationOf(exif: ExifInterface): Int =
        when (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90
            ExifInterface.ORIENTATION_ROTATE_180 -> 180
            ExifInterface.ORIENTATION_ROTATE_270 -> 270
            else -> 0
        }

    private fun centredSquare(bitmap: Bitmap): Bitmap {
        val side = minOf(bitmap.width, bitmap.height)
        val left = (bitmap.width - side) / 2
        val top = (bitmap.height - side) / 2
        return Bitmap.createBitmap(bitmap, left, top, side, side)
    }

    companion object {
        /** Tags of the two buttons, for finding them with findViewWithTag. */
        const val TAG_CROP = "crop_image_crop"
        const val TAG_CANCEL = "crop_image_cancel"

        private const val MAX_SIDE = 2048
        private const val JPEG_QUALITY = 90
    }
}
