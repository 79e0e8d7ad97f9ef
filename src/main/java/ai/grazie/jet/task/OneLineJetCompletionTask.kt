/*
 * Runs single-line code completion through a SuspendableJetClient and registers one task per
 * client under that client's model tag. Execute reads the parameters, calls the client once with a
 * 32 limit and a newline stop string, and emits one value.
 */
package ai.grazie.jet.task

import ai.grazie.jet.client.SuspendableJetClient
import ai.grazie.model.task.LLMUsage
import ai.grazie.model.task.Task
import ai.grazie.model.task.exec.TaskParameters
import ai.grazie.model.task.id.TaskTag
import ai.grazie.model.task.library.code.CodeOneLineCompleteTask
import ai.grazie.model.task.registry.TasksRegistry
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

class OneLineJetCompletionTask(private val client: SuspendableJetClient) : Task {
    override val llmUsage: Set<LLMUsage> = emptySet()

    override suspend fun execute(parameters: TaskParameters): Flow<String> {
        // A missing prefix or suffix throws IllegalStateException through error, but filepath may
        // stay null.
        val prefix = parameters.display("prefix") ?: error("Expected 'prefix' parameter to be present")
        val suffix = parameters.display("suffix") ?: error("Expected 'suffix' parameter to be present")
        val filepath = parameters.display("filepath")

        val completion = client.complete(prefix, suffix, filepath, TOKEN_LIMIT, STOP_TOKEN)

        // A null completion becomes an empty string, so the flow always emits exactly one value.
        return flowOf(completion.orEmpty())
    }

    companion object {
        private const val TOKEN_LIMIT = 32
        private const val STOP_TOKEN = "\n"

        /**
         * Each client's key is the one-line completion task name tagged with its model tag, so
         * clients sharing a model tag give equal keys.
         */
        fun registry(clients: List<SuspendableJetClient>): TasksRegistry = TasksRegistry.of(
            *clients.map { client ->
                CodeOneLineCompleteTask.name.tag(TaskTag(client.model.tag)) to OneLineJetCompletionTask(client)
            }.toTypedArray()
        )
    }
}
