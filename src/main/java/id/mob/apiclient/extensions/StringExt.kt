package id.mob.apiclient.extensions

import java.util.regex.Matcher
import java.util.regex.Pattern

/**
 * Helper extension for creating Matcher from String Pattern
 */
fun String.matcher(source: CharSequence): Matcher {
    // The pattern is compiled again on every call.
    return Pattern.compile(this).matcher(source)
}

/**
 * Helper extension function for extracting data pattern from string
 * by calling Matcher.group(index) and specify the Exception returned type
 */
fun Matcher.groupOrNull(index: Int): String? {
    // Returns null when no match has been made or the group index does not exist.
    return try {
        group(index)
    } catch (ise: IllegalStateException) {
        null
    } catch (ioobe: IndexOutOfBoundsException) {
        null
    }
}
