// Stand-in for CameraX's UseCaseGroup (androidx.camera:camera-core), which no registry here serves: only the members this library calls.
package androidx.camera.core

/** Use cases bound together to one camera. */
class UseCaseGroup private constructor(val useCases: List<UseCase>) {

    class Builder {
        private val useCases = mutableListOf<UseCase>()

        fun addUseCase(useCase: UseCase): Builder = apply { useCases.add(useCase) }

        fun build(): UseCaseGroup = UseCaseGroup(useCases.toList())
    }
}
