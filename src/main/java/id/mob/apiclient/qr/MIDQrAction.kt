/*
 * Represents a QR action or a failure: four variants each carry orgId, subOrgId and an encoded
 * payload, and ErrorAction carries only a MIDQrException. Being sealed, a when over it can be
 * exhaustive without else.
 */
package id.mob.apiclient.qr

import id.mob.apiclient.models.exceptions.MIDQrException

sealed class MIDQrAction {

  data class RegisterAction(
    val orgId: String,
    val subOrgId: String,
    val encoded: String
  ): MIDQrAction()

  data class LoginAction(
    val orgId: String,
    val subOrgId: String,
    val encoded: String
  ): MIDQrAction()

  data class ConfirmAction(
    val orgId: String,
    val subOrgId: String,
    val encoded: String
  ): MIDQrAction()

  data class AgeVerificationAction(
    val orgId: String,
    val subOrgId: String,
    val encoded: String
  ): MIDQrAction()

  data class ErrorAction(
    val exception: MIDQrException
  ): MIDQrAction()

}
