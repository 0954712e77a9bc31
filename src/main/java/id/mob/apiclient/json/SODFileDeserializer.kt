package id.mob.apiclient.json

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonElement
import org.jmrtd.lds.SODFile
import java.lang.reflect.Type

/**
 * Rebuilds an [SODFile] from the array of its encoded bytes, as written by LDSElementSerializer,
 * whatever Type Gson asks it for.
 */
object SODFileDeserializer : LDSElementDeserializer<SODFile>() {
	override fun deserialize(
		json: JsonElement,
		typeOfT: Type,
		context: JsonDeserializationContext
	): SODFile {
		return createLDSElement(SODFile::class.java, json)
	}
}
