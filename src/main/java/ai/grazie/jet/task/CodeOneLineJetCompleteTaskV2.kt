/*
 * Reads completion inputs from the task parameters and streams a one-line code completion through
 * the client's metadata-aware path, optionally followed by scoring metadata.
 */
package ai.grazie.jet.task

import ai.grazie.jet.client.SuspendableJetClient
import ai.grazie.model.cloud.exceptions.badRequest
import ai.grazie.model.task.data.TaskStreamData
import ai.grazie.model.task.exec.TaskParameters
import ai.grazie.model.task.id.TaskTagDescriptor
import kotlinx.coroutines.flow.Flow

class CodeOneLineJetCompleteTaskV2(
    val client: SuspendableJetClient,
    tagDescriptor: TaskTagDescriptor,
) : CodeOneLineJetCompleteTask(client, tagDescriptor) {
    override suspend fun execute(parameters: TaskParameters): Flow<TaskStreamData> {
        // Prefix and suffix are required; if either is missing, execution stops with a bad-request
        // error before the client is called.
        val prefix = parameters.attributes[schemaDescriptor.prefix]
            ?: badRequest("Expected ${schemaDescriptor.prefix.name} parameter")
        val suffix = parameters.attributes[schemaDescriptor.suffix]
            ?: badRequest("Expected ${schemaDescriptor.suffix.name} parameter")
        // Filepath, context and useControl are optional and are passed on as null when absent.
        val filepath = parameters.attributes[schemaDescriptor.filepath]
        val context = parameters.attributes[schemaDescriptor.context]
        val useControl = parameters.attributes[schemaDescriptor.useControl]
        // Metadata is opt-in, so an absent flag counts as false and only the completion text is
        // emitted.
        val provideLogitsMetadata = parameters.attributes[schemaDescriptor.provideLogitsMetadata] ?: false

        // The suffix goes to the client as its postfix, and the length and stop token come from
        // the inherited one-line limits.
        return client.completeWithMetadata(
            prefix = prefix,
            postfix = suffix,
            filepath = filepath,
            length = TOKEN_LIMIT,
            stopToken = STOP_TOKEN,
            context = context,
            useControl = useControl,
            provideMetadata = provideLogitsMetadata,
        )
    }
}
