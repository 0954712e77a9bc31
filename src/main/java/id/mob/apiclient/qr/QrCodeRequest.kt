/*
 * Holds a QR request whose fields Gson maps through the SerializedName keys. isCrcValid accepts it
 * only when the header matches a supported HeaderVersion and, for V1, orgId and data64 are
 * non-blank; subOrgId and command are not checked.
 */
package id.mob.apiclient.qr

import com.google.gson.annotations.SerializedName

/**
 * QR CODE REQUEST.
 *
 * Header : MOB.ID_QR_v1
 * ------------
 * Command
 *  - AGE_VERIFICATION
 *  - REGISTER
 *  - LOGIN
 *  - CONFIRM
 */
data class QrCodeRequest(
  @SerializedName("header") val header: String,
  @SerializedName("command") val command: Command,
  @SerializedName("orgId") val orgId: String,
  @SerializedName("subOrgId") val subOrgId: String,
  @SerializedName("data64") val data64: String
) {

  enum class Command {
    @SerializedName("AGE_VERIFICATION") AGE_VERIFICATION,
    @SerializedName("REGISTER") REGISTER,
    @SerializedName("LOGIN") LOGIN,
    @SerializedName("CONFIRM") CONFIRM
  }

  private enum class HeaderVersion(
    val value: String,
    val isSupported: Boolean
  ) {
    V1("MOB.ID_QR_v1", true);

    companion object {

      /**
       * Get a supported HeaderVersion by its raw value.
       */
      fun getByValue(value: String): HeaderVersion? {
        // Returns null for an unknown header or for a version marked unsupported, so a new version
        // is accepted only once isSupported is true.
        return values().firstOrNull {
          it.isSupported && it.value == value
        }
      }

    }

  }

  fun isCrcValid(): Boolean {
    // A header such as "MOB.ID_QR_v2" maps to null, falls to else and yields false.
    return when(HeaderVersion.getByValue(header)) {
      HeaderVersion.V1 -> {
        orgId.isNotBlank() && data64.isNotBlank()
      }
      else -> false
    }
  }

}
