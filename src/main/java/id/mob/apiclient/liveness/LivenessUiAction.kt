/*
 * Pairs an optional current action with an integer progress value and a completion flag.
 */
package id.mob.apiclient.liveness

internal data class LivenessUiAction(
    val action: LivenessAction?,
    val progressValue: Int,
    val isLivenessComplete: Boolean
)
