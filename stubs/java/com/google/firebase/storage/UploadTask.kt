// Stand-in for UploadTask of Cloud Storage for Firebase (com.google.firebase:firebase-storage), a
// file store: a plain stand-in. A Task already complete when putFile returns; listeners and
// continuations are handed to the completed Task behind it, so they run as the real Task runs them
// (on the main thread when no executor is given) and receive this UploadTask.
package com.google.firebase.storage

import android.app.Activity
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.OnCanceledListener
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.SuccessContinuation
import com.google.android.gms.tasks.Task
import java.util.concurrent.Executor

class UploadTask internal constructor(private val done: Task<TaskSnapshot>) : Task<UploadTask.TaskSnapshot>() {

    /** What a finished upload answers. */
    class TaskSnapshot internal constructor()

    override fun isComplete(): Boolean = done.isComplete

    override fun isSuccessful(): Boolean = done.isSuccessful

    override fun isCanceled(): Boolean = done.isCanceled

    override fun getResult(): TaskSnapshot? = done.result

    override fun <X : Throwable?> getResult(exceptionType: Class<X>): TaskSnapshot? =
        done.getResult(exceptionType)

    override fun getException(): Exception? = done.exception

    override fun addOnSuccessListener(listener: OnSuccessListener<in TaskSnapshot>): UploadTask =
        apply { done.addOnSuccessListener(listener) }

    override fun addOnSuccessListener(activity: Activity, listener: OnSuccessListener<in TaskSnapshot>): UploadTask =
        apply { done.addOnSuccessListener(activity, listener) }

    override fun addOnSuccessListener(executor: Executor, listener: OnSuccessListener<in TaskSnapshot>): UploadTask =
        apply { done.addOnSuccessListener(executor, listener) }

    override fun addOnFailureListener(listener: OnFailureListener): UploadTask =
        apply { done.addOnFailureListener(listener) }

    override fun addOnFailureListener(activity: Activity, listener: OnFailureListener): UploadTask =
        apply { done.addOnFailureListener(activity, listener) }

    override fun addOnFailureListener(executor: Executor, listener: OnFailureListener): UploadTask =
        apply { done.addOnFailureListener(executor, listener) }

    override fun addOnCompleteListener(listener: OnCompleteListener<TaskSnapshot>): UploadTask =
        apply { done.addOnCompleteListener { listener.onComplete(this) } }

    override fun addOnCompleteListener(activity: Activity, listener: OnCompleteListener<TaskSnapshot>): UploadTask =
        apply { done.addOnCompleteListener(activity) { listener.onComplete(this) } }

    override fun addOnCompleteListener(executor: Executor, listener: OnCompleteListener<TaskSnapshot>): UploadTask =
        apply { done.addOnCompleteListener(executor) { listener.onComplete(this) } }

    /**
     * The task behind this one comes from Tasks.forResult or Tasks.forException, so it is never
     * cancelled and canceled listeners never run. In the library, cancelling the upload does run
     * them.
     */
    override fun addOnCanceledListener(listener: OnCanceledListener): UploadTask =
        apply { done.addOnCanceledListener(listener) }

    override fun addOnCanceledListener(activity: Activity, listener: OnCanceledListener): UploadTask =
        apply { done.addOnCanceledListener(activity, listener) }

    override fun addOnCanceledListener(executor: Executor, listener: OnCanceledListener): UploadTask =
        apply { done.addOnCanceledListener(executor, listener) }

    override fun <R> continueWith(continuation: Continuation<TaskSnapshot, R>): Task<R> =
        done.continueWith(Continuation<TaskSnapshot, R> { continuation.then(this) })

    override fun <R> continueWith(executor: Executor, continuation: Continuation<TaskSnapshot, R>): Task<R> =
        done.continueWith(executor, Continuation<TaskSnapshot, R> { continuation.then(this) })

    override fun <R> continueWithTask(continuation: Continuation<TaskSnapshot, Task<R>>): Task<R> =
        done.continueWithTask(Continuation<TaskSnapshot, Task<R>> { continuation.then(this) })

    override fun <R> continueWithTask(
        executor: Executor,
        continuation: Continuation<TaskSnapshot, Task<R>>
    ): Task<R> = done.continueWithTask(executor, Continuation<TaskSnapshot, Task<R>> { continuation.then(this) })

    override fun <R> onSuccessTask(continuation: SuccessContinuation<TaskSnapshot, R>): Task<R> =
        done.onSuccessTask(continuation)

    override fun <R> onSuccessTask(executor: Executor, continuation: SuccessContinuation<TaskSnapshot, R>): Task<R> =
        done.onSuccessTask(executor, continuation)
}
