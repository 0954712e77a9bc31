// Stand-in for CameraX's ProcessCameraProvider (androidx.camera:camera-lifecycle), which no registry here serves: only the members this
// library calls. It binds use cases to a lifecycle owner, observing the owner while anything is bound to it; no camera device is
// opened, so frames never come.
package androidx.camera.lifecycle

import android.content.Context
import androidx.camera.core.CameraSelector
import androidx.camera.core.UseCase
import androidx.camera.core.UseCaseGroup
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit

/** The process-wide camera provider: use cases stay bound to their lifecycle owner until unbound or the owner is destroyed. */
class ProcessCameraProvider private constructor() {
    private val bound = mutableMapOf<UseCase, LifecycleOwner>()
    private val observers = mutableMapOf<LifecycleOwner, LifecycleEventObserver>()

    /** Called on the main thread, as the owner's lifecycle asks. */
    fun bindToLifecycle(lifecycleOwner: LifecycleOwner, cameraSelector: CameraSelector, useCaseGroup: UseCaseGroup) {
        // The camera selector is ignored and nothing is checked here; CameraX throws when this is
        // called off the main thread or when no camera matches the selector.
        useCaseGroup.useCases.forEach { bound[it] = lifecycleOwner }
        observers.getOrPut(lifecycleOwner) {
            LifecycleEventObserver { owner, event -> if (event == Lifecycle.Event.ON_DESTROY) unbind(owner) }
                .also { lifecycleOwner.lifecycle.addObserver(it) }
        }
    }

    fun unbindAll() {
        observers.keys.toList().forEach(::unbind)
    }

    private fun unbind(owner: LifecycleOwner) {
        bound.values.removeAll { it == owner }
        observers.remove(owner)?.let { owner.lifecycle.removeObserver(it) }
    }

    companion object {
        private val instance by lazy { ProcessCameraProvider() }

        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> = CompletedFuture(instance)
    }

    /** A future that is done from the start: listeners run at once on their executor. */
    private class CompletedFuture<V>(private val value: V) : ListenableFuture<V> {
        override fun addListener(listener: Runnable, executor: Executor) = executor.execute(listener)
        override fun cancel(mayInterruptIfRunning: Boolean) = false
        override fun isCancelled() = false
        override fun isDone() = true
        override fun get(): V = value
        override fun get(timeout: Long, unit: TimeUnit): V = value
    }
}
