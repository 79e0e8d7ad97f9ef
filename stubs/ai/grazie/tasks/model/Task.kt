// Stand-in for the platform's task model of the newer form: only what this project calls.
package ai.grazie.tasks.model

import ai.grazie.model.task.data.TaskStreamData
import ai.grazie.model.task.exec.TaskParameters
import ai.grazie.model.task.id.TaskNameDescriptor
import ai.grazie.model.task.id.TaskTagDescriptor
import kotlinx.coroutines.flow.Flow

/** A task that the host finds by its id, its name and tag. */
interface Task {
    val id: String

    suspend fun execute(parameters: TaskParameters): Flow<TaskStreamData>
}

/** A task described by its name, parameter schema and tag, which make its id. */
interface BasicTask : Task {
    val nameDescriptor: TaskNameDescriptor
    val schemaDescriptor: Any
    val tagDescriptor: TaskTagDescriptor

    override val id: String get() = nameDescriptor.name.tag(tagDescriptor.tag)
}

interface TasksProvider {
    val tasks: List<Task>
}
