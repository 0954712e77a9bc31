/*
 * Names the seven actions a liveness check can ask the user to perform.
 */
package id.mob.apiclient.liveness

internal enum class LivenessAction {
    POSITION_ON_OVAL,
    CLOSE_EYES,
    SMILE,
    LOOK_LEFT,
    LOOK_RIGHT,
    LOOK_UP,
    LOOK_DOWN
}
