/*
 * Models one log record read from JSON and turns its GMT dateTime text into a short English
 * display string.
 */
package id.mob.apiclient.models

import com.google.gson.annotations.SerializedName
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

data class MIDLogRecord(
    @SerializedName("id")
    val id: String,

    @SerializedName("userId")
    val userId: String,

    @SerializedName("operationType")
    val operationType: String,

    @SerializedName("dateTime")
    val dateTime: String,

    @SerializedName("organizationId")
    val organizationId: String? = null,

    @SerializedName("subOrganizationId")
    val subOrganizationId: String? = null
) {
    // Formats the GMT timestamp for display, or "Not available" if it can't be parsed
    fun getFormattedTime(): String {
        // parse reads from the start and may ignore trailing characters, so extra text after the
        // milliseconds does not cause a failure.
        val isoFormat = "yyyy-MM-dd'T'HH:mm:ss.SSS"
        val normalizedFormat = "yyyy MMM dd - HH:mm"
        return try {
            val sdf = SimpleDateFormat(isoFormat, Locale.ENGLISH).apply {
                // Only the input is read as GMT; the output formatter uses the device's default
                // zone, so the shown time is local.
                timeZone = TimeZone.getTimeZone("GMT")
            }
            // A mismatch throws and reaches the catch; the elvis handles a null return.
            val parsedDate = sdf.parse(dateTime) ?: return "Not available"

            // Output gives an abbreviated English month and 24-hour time, without seconds.
            SimpleDateFormat(normalizedFormat, Locale.ENGLISH).format(parsedDate)
        } catch (e: Exception) {
            "Not available"
        }
    }
}
