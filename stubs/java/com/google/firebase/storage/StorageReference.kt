// Stand-in for StorageReference of Cloud Storage for Firebase (com.google.firebase:firebase-storage),
// a file store: a plain stand-in. Only the members the app calls: child, putFile and downloadUrl.
package com.google.firebase.storage

import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/** The object at path ("" is the root) in storage. */
class StorageReference internal constructor(
    private val storage: FirebaseStorage,
    internal val path: String
) {

    /** The reference at pathString below this one; extra slashes are dropped. */
    fun child(pathString: String): StorageReference {
        val parts = (path.split('/') + pathString.split('/')).filter { it.isNotEmpty() }
        return StorageReference(storage, parts.joinToString("/"))
    }

    /**
     * Copies the bytes of uri (a file:// URI, or a bare path) to this object, replacing what was
     * there. Done before it returns; a missing file, another scheme or the root reference fails
     * the task with StorageException.
     */
    fun putFile(uri: Uri): UploadTask {
        val done: Task<UploadTask.TaskSnapshot> = try {
            if (path.isEmpty()) throw IOException("Cannot upload to the root reference")
            if (uri.scheme != null && uri.scheme != "file") {
                throw IOException("Only file:// URIs can be read by this stand-in: $uri")
            }
            val source = File(uri.path ?: throw IOException("No path in $uri"))
            val target = storage.fileFor(path)
            target.parentFile?.mkdirs()
            Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
            Tasks.forResult(UploadTask.TaskSnapshot())
        } catch (e: IOException) {
            Tasks.forException(
                StorageException(
                    StorageException.ERROR_UNKNOWN,
                    "An unknown error occurred, please check the HTTP result code and inner exception for server response.",
                    e
                )
            )
        }
        return UploadTask(done)
    }

    /** A file:// URI of the stored copy; fails with ERROR_OBJECT_NOT_FOUND when nothing is stored. */
    val downloadUrl: Task<Uri>
        get() {
            val file = storage.fileFor(path)
            return if (path.isNotEmpty() && file.isFile) {
                Tasks.forResult(Uri.fromFile(file))
            } else {
                Tasks.forException(
                    StorageException(
                        StorageException.ERROR_OBJECT_NOT_FOUND,
                        "Object does not exist at location."
                    )
                )
            }
        }

    override fun toString() = "gs://stand-in/$path"
}
