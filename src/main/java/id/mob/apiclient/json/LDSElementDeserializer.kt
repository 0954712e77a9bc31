/*
 * Rebuilds JMRTD LDS objects from the JSON byte arrays written by LDSElementSerializer.
 * deserialize passes the requested type to createLDSElement, which turns the array into bytes and
 * picks the matching constructor by comparing that type with each known class.
 */
package id.mob.apiclient.json

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import org.jmrtd.lds.CVCAFile
import org.jmrtd.lds.LDSElement
import org.jmrtd.lds.SODFile
import org.jmrtd.lds.icao.COMFile
import org.jmrtd.lds.icao.DG10File
import org.jmrtd.lds.icao.DG11File
import org.jmrtd.lds.icao.DG12File
import org.jmrtd.lds.icao.DG13File
import org.jmrtd.lds.icao.DG14File
import org.jmrtd.lds.icao.DG15File
import org.jmrtd.lds.icao.DG16File
import org.jmrtd.lds.icao.DG1File
import org.jmrtd.lds.icao.DG2File
import org.jmrtd.lds.icao.DG3File
import org.jmrtd.lds.icao.DG4File
import org.jmrtd.lds.icao.DG5File
import org.jmrtd.lds.icao.DG6File
import org.jmrtd.lds.icao.DG7File
import org.jmrtd.lds.icao.DG8File
import org.jmrtd.lds.icao.DG9File
import org.jmrtd.lds.icao.MRZInfo
import java.io.ByteArrayInputStream
import java.lang.reflect.Type

open class LDSElementDeserializer<T : LDSElement> : JsonDeserializer<T> {
	override fun deserialize(
		json: JsonElement,
		typeOfT: Type,
		context: JsonDeserializationContext
	): T {
		return createLDSElement(typeOfT, json)
	}

	/**
	 * The match uses equals on the Type, so only the exact Class objects listed succeed. Any other
	 * type, including a parameterized one, reaches the else branch and throws
	 * IllegalArgumentException. This method's own T shadows the class parameter, and the result is
	 * an unchecked cast.
	 */
	@Suppress("UNCHECKED_CAST")
	protected fun <T : LDSElement> createLDSElement(clazz: Type, json: JsonElement): T = json
		.asJsonArray.run {
			// Each element is narrowed to a byte with asByte, so a value such as -56 written by
			// the serializer comes back unchanged. Input that is not a JSON array fails in
			// asJsonArray.
			val bytes = ByteArray(size()) { get(it).asByte }
			val stream = ByteArrayInputStream(bytes)

			when (clazz) {
				// MRZInfo is rebuilt from the bytes read as UTF-8 text, not from the stream.
				MRZInfo::class.java -> MRZInfo(bytes.toString(Charsets.UTF_8))
				COMFile::class.java -> COMFile(stream)
				CVCAFile::class.java -> CVCAFile(stream)
				SODFile::class.java -> SODFile(stream)
				// Data Groups
				DG1File::class.java -> DG1File(stream)
				DG2File::class.java -> DG2File(stream)
				DG3File::class.java -> DG3File(stream)
				DG4File::class.java -> DG4File(stream)
				DG5File::class.java -> DG5File(stream)
				DG6File::class.java -> DG6File(stream)
				DG7File::class.java -> DG7File(stream)
				DG8File::class.java -> DG8File(stream)
				DG9File::class.java -> DG9File(stream)
				DG10File::class.java -> DG10File(stream)
				DG11File::class.java -> DG11File(stream)
				DG12File::class.java -> DG12File(stream)
				DG13File::class.java -> DG13File(stream)
				DG14File::class.java -> DG14File(stream)
				DG15File::class.java -> DG15File(stream)
				DG16File::class.java -> DG16File(stream)
				else -> throw IllegalArgumentException("Illegal class: $clazz")
			}
		} as T
}
