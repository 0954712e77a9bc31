/*
 * Writes any LDSElement as a JSON array of the signed byte values of its encoded form, which
 * LDSElementDeserializer parses back into the requested type.
 */
package id.mob.apiclient.json

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import org.jmrtd.lds.LDSElement
import java.lang.reflect.Type

/**
 * Convert [LDSElement] into [JsonArray] of Int
 * @see LDSElementDeserializer
 */
object LDSElementSerializer : JsonSerializer<LDSElement> {
	override fun serialize(src: LDSElement, typeOfSrc: Type, context: JsonSerializationContext): JsonElement =
		src.encoded.run {
			JsonArray(size).apply {
				this@run.forEach { add(it) }
			}
		}
}
