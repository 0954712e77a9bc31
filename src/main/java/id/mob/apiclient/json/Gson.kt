/*
 * Builds the Gson instance that turns JMRTD LDS objects (MRZInfo, COM, CVCA, SOD and DG1 to DG16
 * files) into JSON arrays of byte values and back. Writing any of these classes goes through
 * LDSElementSerializer and their encoded bytes. Reading goes back through LDSElementDeserializer,
 * except SODFile, which has its own adapter. ByteArray values are written by ByteArraySerializer.
 */
package id.mob.apiclient.json

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import org.jmrtd.lds.CVCAFile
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

/**
 * Returns a new Gson on every call. Each registration matches one exact class, so a subclass of a
 * listed type, or any other LDSElement, gets no custom adapter here.
 */
fun createGson(): Gson {
	// Every LDS class is registered twice, once with the serializer and once with a deserializer.
	// Gson uses the first for toJson and the second for fromJson, so the two lists must stay in
	// step: a class missing from the second list is still written as a byte array but is no longer
	// rebuilt through these adapters. ByteArray has only a serializer, so reading a byte array
	// falls back to Gson's default array handling.
	return GsonBuilder()
		// Serializer
		.registerTypeAdapter(MRZInfo::class.java, LDSElementSerializer)
		.registerTypeAdapter(COMFile::class.java, LDSElementSerializer)
		.registerTypeAdapter(CVCAFile::class.java, LDSElementSerializer)
		.registerTypeAdapter(DG1File::class.java, LDSElementSerializer)
		.registerTypeAdapter(DG2File::class.java, LDSElementSerializer)
		.registerTypeAdapter(DG3File::class.java, LDSElementSerializer)
		.registerTypeAdapter(DG4File::class.java, LDSElementSerializer)
		.registerTypeAdapter(DG5File::class.java, LDSElementSerializer)
		.registerTypeAdapter(DG6File::class.java, LDSElementSerializer)
		.registerTypeAdapter(DG7File::class.java, LDSElementSerializer)
		.registerTypeAdapter(DG8File::class.java, LDSElementSerializer)
		.registerTypeAdapter(DG9File::class.java, LDSElementSerializer)
		.registerTypeAdapter(DG10File::class.java, LDSElementSerializer)
		.registerTypeAdapter(DG11File::class.java, LDSElementSerializer)
		.registerTypeAdapter(DG12File::class.java, LDSElementSerializer)
		.registerTypeAdapter(DG13File::class.java, LDSElementSerializer)
		.registerTypeAdapter(DG14File::class.java, LDSElementSerializer)
		.registerTypeAdapter(DG15File::class.java, LDSElementSerializer)
		.registerTypeAdapter(DG16File::class.java, LDSElementSerializer)
		.registerTypeAdapter(SODFile::class.java, LDSElementSerializer)
		// Deserializer
		.registerTypeAdapter(MRZInfo::class.java, LDSElementDeserializer<MRZInfo>())
		.registerTypeAdapter(COMFile::class.java, LDSElementDeserializer<COMFile>())
		.registerTypeAdapter(CVCAFile::class.java, LDSElementDeserializer<CVCAFile>())
		.registerTypeAdapter(DG1File::class.java, LDSElementDeserializer<DG1File>())
		.registerTypeAdapter(DG2File::class.java, LDSElementDeserializer<DG2File>())
		.registerTypeAdapter(DG3File::class.java, LDSElementDeserializer<DG3File>())
		.registerTypeAdapter(DG4File::class.java, LDSElementDeserializer<DG4File>())
		.registerTypeAdapter(DG5File::class.java, LDSElementDeserializer<DG5File>())
		.registerTypeAdapter(DG6File::class.java, LDSElementDeserializer<DG6File>())
		.registerTypeAdapter(DG7File::class.java, LDSElementDeserializer<DG7File>())
		.registerTypeAdapter(DG8File::class.java, LDSElementDeserializer<DG8File>())
		.registerTypeAdapter(DG9File::class.java, LDSElementDeserializer<DG9File>())
		.registerTypeAdapter(DG10File::class.java, LDSElementDeserializer<DG10File>())
		.registerTypeAdapter(DG11File::class.java, LDSElementDeserializer<DG11File>())
		.registerTypeAdapter(DG12File::class.java, LDSElementDeserializer<DG12File>())
		.registerTypeAdapter(DG13File::class.java, LDSElementDeserializer<DG13File>())
		.registerTypeAdapter(DG14File::class.java, LDSElementDeserializer<DG14File>())
		.registerTypeAdapter(DG15File::class.java, LDSElementDeserializer<DG15File>())
		.registerTypeAdapter(DG16File::class.java, LDSElementDeserializer<DG16File>())
		.registerTypeAdapter(SODFile::class.java, SODFileDeserializer)
		// Bytes
		.registerTypeAdapter(ByteArray::class.java, ByteArraySerializer)
		.create()
}
