/*
 * Sets up process-wide services when the application starts and exposes them through companion
 * properties. onCreate initializes Fresco, eagerly fetches the FirebaseAuth instance, builds the
 * auth and Firestore repositories and configures the Universal Image Loader singleton. The
 * FirebaseAuth and Firestore handles are cached in nullable fields and fetched on first read if
 * still null. The two repository properties read lateinit fields that only onCreate assigns.
 */
package br.com.brirebex.maissaude

import android.app.Application
import android.content.Context
import android.util.Log
import br.com.brirebex.maissaude.repository.FirebaseAuthRepository
import br.com.brirebex.maissaude.repository.FirebaseFirestoreRepository
import com.facebook.drawee.backends.pipeline.Fresco
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration

private const val TAG = "Application"

class App : Application() {

    override fun onCreate() {
        super.onCreate()
        Fresco.initialize(this)
        loadAuth()
        loadFirebaseAuth(applicationContext)
        setupImageLoader(applicationContext)
        initFirebaseFirestore()
    }

    /**
     * The context parameter is never read; the method only assigns the companion's repository
     * field.
     */
    private fun loadFirebaseAuth(applicationContext: Context) {
        firebaseAuthRepository = FirebaseAuthRepository()
    }

    companion object {

        private var authInstance: FirebaseAuth? = null
        /**
         * Returns the cached instance, fetching it on first read if loadAuth has not yet run.
         */
        val auth: FirebaseAuth
            get() {
                if (authInstance == null) {
                    Log.i("getinstance", "getAuth: gerando nova instancia")
                    loadAuth()
                }
                return authInstance!!
            }

        private fun loadAuth() {
            authInstance = FirebaseAuth.getInstance()
        }

        private var firestoreDb: FirebaseFirestore? = null
        /**
         * onCreate does not fill this cache; the first read stores Firebase.firestore and later
         * reads reuse it.
         */
        val firebase: FirebaseFirestore
            get() {
                if (firestoreDb == null) {
                    loadFirebase()
                }
                return firestoreDb!!
            }

        private fun loadFirebase() {
            firestoreDb = Firebase.firestore
        }

        private lateinit var firebaseAuthRepository: FirebaseAuthRepository

        private fun setupImageLoader(applicationContext: Context) {
            // Create global configuration and initialize ImageLoader with this configuration
            val options = DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.ic_action_no_image)
                .showImageOnFail(R.drawable.ic_action_no_image)
                .showImageOnLoading(R.drawable.empty)
                .cacheOnDisk(true)
                .build()
            // Every image display uses the options above by default, and images are cached in the
            // app's cache directory with no size bound.
            val config = ImageLoaderConfiguration.Builder(
                applicationContext
            ).defaultDisplayImageOptions(options)
                .diskCache(UnlimitedDiskCache(applicationContext.cacheDir)).build()
            // The ImageLoader singleton must be initialized like this before it can display
            // images.
            ImageLoader.getInstance().init(config)
        }

        /**
         * Reading this before onCreate has assigned the lateinit field throws
         * UninitializedPropertyAccessException.
         */
        val firebaseAuth: FirebaseAuthRepository get() {
            return firebaseAuthRepository
        }

        private lateinit var firebaseFirestoreRepository: FirebaseFirestoreRepository
        fun initFirebaseFirestore() {
            firebaseFirestoreRepository = FirebaseFirestoreRepository()
        }

        val firebaseFirestore: FirebaseFirestoreRepository get() {
            return firebaseFirestoreRepository
        }
    }


}
