// Stand-in for the platform's older task interface: only what this project calls.
package ai.grazie.model.task

import ai.grazie.model.task.exec.TaskParameters
import kotlinx.coroutines.flow.Flow

/** A language model that a task uses. */
class LLMUsage

/** A task of the older form: it streams plain text. */
interface Task {
    val llmUsage: Set<LLMUsage>

    suspend fun execute(parameters: TaskParameters): Flow<String>
}
