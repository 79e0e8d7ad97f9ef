// Stand-in for the platform's JSON codec, over kotlinx-serialization.
package ai.grazie.utils.json

import kotlinx.serialization.KSerializer
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class JSON(val json: Json) {
    fun <T> bytes(serializer: KSerializer<T>, value: T): ByteArray = json.encodeToString(serializer, value).encodeToByteArray()

    fun <T> parse(serializer: KSerializer<T>, content: String): T = json.decodeFromString(serializer, content)

    inline fun <reified T> string(value: T): String = json.encodeToString(value)

    companion object {
        val Default = JSON(Json { ignoreUnknownKeys = true })
    }
}
