/*
 * Formats a Date as year, short month name and day, plus 24-hour time unless includeTime is false.
 */
package id.mob.apiclient.extensions

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

fun Date.normalize(locale: Locale = Locale.ENGLISH, includeTime: Boolean = true): String {
    val normalizedFormat = "yyyy MMM dd" + if (includeTime) " - HH:mm" else ""
    return SimpleDateFormat(normalizedFormat, locale).format(this)
}
