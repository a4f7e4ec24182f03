/*
 * Turns a PreferencesState into a binary stream and back for androidx.datastore. writeTo writes
 * the entry count and then, for each entry, the key name, a one-byte type tag and the value.
 * readFrom reads the same layout back into a map. The tag numbers in both methods must match,
 * because readFrom picks how to read each value by its tag alone.
 */
package app.datastore

import androidx.datastore.core.CorruptionException
import androidx.datastore.core.Serializer
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

/**
 * Writes a [PreferencesState] as its entry count, then per entry the key name, a type tag and
 * the value. Read states are frozen; a file that can't be read is corrupt.
 */
object PreferencesSerializer : Serializer<PreferencesState> {
    override val defaultValue get() = PreferencesState()

    override suspend fun readFrom(input: InputStream): PreferencesState {
        val data = DataInputStream(input)
        val map = LinkedHashMap<PreferenceKey, Any?>()
        try {
            repeat(data.readInt()) {
                val key = PreferenceKey(data.readUTF())
                // A tag outside 0 to 5 throws IOException, which the catch below turns into a
                // CorruptionException, so the store treats the whole file as corrupt.
                map[key] = when (val tag = data.readByte().toInt()) {
                    0 -> data.readBoolean()
                    1 -> data.readFloat()
                    2 -> data.readInt()
                    3 -> data.readLong()
                    4 -> data.readUTF()
                    5 -> List(data.readInt()) { data.readUTF() }.toSet()
                    else -> throw IOException("Unknown value type $tag")
                }
            }
        } catch (e: IOException) {
            throw CorruptionException("Unable to read preferences", e)
        }
        // States read from the file are frozen, so the store's data can't be changed in place.
        return PreferencesState(map, true)
    }

    override suspend fun writeTo(t: PreferencesState, output: OutputStream) {
        val data = DataOutputStream(output)
        val entries = t.asMap()
        data.writeInt(entries.size)
        for ((key, value) in entries) {
            data.writeUTF(key.name)
            // Any other value type, including null, throws IllegalArgumentException and fails the
            // whole write.
            when (value) {
                is Boolean -> { data.writeByte(0); data.writeBoolean(value) }
                is Float -> { data.writeByte(1); data.writeFloat(value) }
                is Int -> { data.writeByte(2); data.writeInt(value) }
                is Long -> { data.writeByte(3); data.writeLong(value) }
                is String -> { data.writeByte(4); data.writeUTF(value) }
                is Set<*> -> { data.writeByte(5); data.writeInt(value.size); value.forEach { data.writeUTF(it as String) } }
                else -> throw IllegalArgumentException("Unsupported preference type: ${value?.javaClass}")
            }
        }
        data.flush()
    }
}
