// Stand-in for the platform's attributes: values by name, read through typed keys.
package ai.grazie.utils.attributes

class Attributes(val values: Map<String, Any?>) {
    class Key<T>(val name: String)

    class Builder {
        val values = mutableMapOf<String, Any?>()

        /** A value given as JSON text. */
        fun json(name: String, value: String) {
            values[name] = value
        }
    }

    @Suppress("UNCHECKED_CAST")
    operator fun <T> get(key: Key<T>): T? = values[key.name] as T?

    companion object {
        fun build(block: Builder.() -> Unit) = Attributes(Builder().apply(block).values)
    }
}
