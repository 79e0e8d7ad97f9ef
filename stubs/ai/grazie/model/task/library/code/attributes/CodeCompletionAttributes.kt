// Stand-in for the platform's code completion attributes: only the metadata.
package ai.grazie.model.task.library.code.attributes

import ai.grazie.utils.attributes.Attributes

object CodeCompletionAttributes {
    /** The completion's metadata, as JSON. */
    val metadata = Attributes.Key<String>("codeCompletionMetadata")
}
