// Stand-in for the platform's task parameters: only what this project calls.
package ai.grazie.model.task.exec

import ai.grazie.model.cloud.exceptions.badRequest
import ai.grazie.utils.attributes.Attributes

class TaskParameters(val attributes: Attributes) {
    /** The value under the key; a missing one is a bad request. */
    operator fun <T> get(key: Attributes.Key<T>): T = attributes[key] ?: badRequest("Expected ${key.name} parameter")

    fun <T> getOrNull(key: Attributes.Key<T>): T? = attributes[key]

    /** The value of the parameter of that name, as text. */
    fun display(name: String): String? = attributes.values[name]?.toString()
}
