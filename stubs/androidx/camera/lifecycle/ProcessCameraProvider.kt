// Stand-in for CameraX's ProcessCameraProvider (androidx.camera:camera-lifecycle), which no registry here serves: only the members this
// library calls. It binds use cases to a lifecycle owner; no camera device is opened, so frames never come.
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

    fun isBound(useCase: UseCase): Boolean = synchronized(bound) { useCase in bound }

    fun bindToLifecycle(lifecycleOwner: LifecycleOwner, cameraSelector: CameraSelector, useCaseGroup: UseCaseGroup) {
        synchronized(bound) { useCaseGroup.useCases.forEach { bound[it] = lifecycleOwner } }
        lifecycleOwner.lifecycle.addObserver(object : LifecycleEventObserver {
            override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
                if (event == Lifecycle.Event.ON_DESTROY) {
                    synchronized(bound) { bound.values.removeAll { it == source } }
                    source.lifecycle.removeObserver(this)
                }
            }
        })
    }

    fun unbindAll() {
        synchronized(bound) { bound.clear() }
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
