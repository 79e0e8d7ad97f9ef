// Stand-in for the platform's task stream items: text and execution metadata.
package ai.grazie.model.task.data

import ai.grazie.utils.attributes.Attributes

sealed interface TaskStreamData

data class TaskStreamText(val text: String?) : TaskStreamData

data class TaskStreamExecutionMetadata(val attributes: Attributes) : TaskStreamData
