/*
 * Turns Jet completion clients into multi-line code completion tasks and runs them as streams. The
 * Provider keeps only clients whose model is Kotlin Medium or Python Medium and gives each the
 * matching default tag. execute reads prefix and suffix plus optional settings from the
 * parameters, then returns the client's completion stream with a fixed token cap and stop
 * sequence.
 */
package ai.grazie.jet.task

import ai.grazie.jet.client.SuspendableJetClient
import ai.grazie.model.jet.JetModel
import ai.grazie.model.task.data.TaskStreamData
import ai.grazie.model.task.exec.TaskParameters
import ai.grazie.model.task.id.TaskTagDescriptor
import ai.grazie.model.task.library.code.CodeMultiLineCompleteTask
import ai.grazie.tasks.model.BasicTask
import ai.grazie.tasks.model.TasksProvider
import kotlinx.coroutines.flow.Flow

class CodeMultiLineJetCompleteTask(private val client: SuspendableJetClient, override val tagDescriptor: TaskTagDescriptor): BasicTask {
    class Provider(clients: List<SuspendableJetClient>): TasksProvider {
        /**
         * flatMap lets each client add zero or one task, so three clients of which one is Python
         * Medium give a single task.
         */
        override val tasks: List<CodeMultiLineJetCompleteTask> = clients.flatMap { client ->
            when (client.model) {
                JetModel.Kotlin.Medium -> {
                    listOf(
                        CodeMultiLineJetCompleteTask(
                            client,
                            CodeMultiLineCompleteTask.Jet.Kotlin.Default
                        )
                    )
                }

                JetModel.Python.Medium -> {
                    listOf(
                        CodeMultiLineJetCompleteTask(
                            client,
                            CodeMultiLineCompleteTask.Jet.Python.Default
                        )
                    )
                }

                else -> {
                    listOf()
                }
            }
        }
    }

    override val nameDescriptor = CodeMultiLineCompleteTask
    override val schemaDescriptor = CodeMultiLineCompleteTask.Jet.Schema

    companion object {
        /**
         * Passed to the client on every call as the token cap and the stop sequence, so each
         * completion is bounded the same way.
         */
        private const val TOKEN_LIMIT = 256
        private const val STOP_TOKEN = "\n\n"
    }

    override suspend fun execute(parameters: TaskParameters): Flow<TaskStreamData> {
        // Required parameters: missing ones are rejected as a bad request
        val prefix = parameters[schemaDescriptor.prefix]
        val suffix = parameters[schemaDescriptor.suffix]
        // Optional values come back as null and are passed to the client as null.
        val filepath = parameters.getOrNull(schemaDescriptor.filepath)

        val context = parameters.getOrNull(schemaDescriptor.context)

        val useControl = parameters.getOrNull(schemaDescriptor.useControl)

        // A missing flag becomes false, so metadata is requested only when the caller asks for it.
        val provideLogitsMetadata = parameters.getOrNull(schemaDescriptor.provideLogitsMetadata) ?: false

        return client.completeWithMetadata(
            prefix,
            suffix,
            filepath,
            TOKEN_LIMIT,
            STOP_TOKEN,
            context,
            useControl,
            provideLogitsMetadata,
        )
    }
}
