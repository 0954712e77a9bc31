/*
 * Writes a ByteArray as a JSON array with one signed number per byte, the same form
 * LDSElementDeserializer reads back with asByte.
 */
package id.mob.apiclient.json

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type

/**
 * Convert bytes into JsonArray of Int
 * @see LDSElementDeserializer
 */
object ByteArraySerializer : JsonSerializer<ByteArray> {
	override fun serialize(
		src: ByteArray,
		typeOfSrc: Type?,
		context: JsonSerializationContext?
	): JsonElement {
		return JsonArray(src.size).apply {
			src.forEach { add(it) }
		}
	}
}
