/*
 * Serves one-line code completion through a Jet client. execute requires prefix and suffix in the
 * task parameters and also passes the optional filepath, context and useControl to the client. It
 * makes one suspending completion call, limited by TOKEN_LIMIT and STOP_TOKEN, and returns the
 * result as a one-element flow. The nested Provider turns each client's model into a base task
 * plus aliases under other tags, so several tags reach the same client.
 */
package ai.grazie.jet.task

import ai.grazie.jet.client.SuspendableJetClient
import ai.grazie.model.cloud.exceptions.badRequest
import ai.grazie.model.jet.JetModel
import ai.grazie.model.task.data.TaskStreamData
import ai.grazie.model.task.data.TaskStreamText
import ai.grazie.model.task.exec.TaskParameters
import ai.grazie.model.task.id.TaskTagDescriptor
import ai.grazie.model.task.library.code.CodeOneLineCompleteTask
import ai.grazie.model.task.library.code.CodeOneLineCompleteTask.Jet
import ai.grazie.tasks.model.BasicTask
import ai.grazie.tasks.model.Task
import ai.grazie.tasks.model.TasksProvider
import ai.grazie.tasks.model.utils.alias
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map

public open class CodeOneLineJetCompleteTask(
    private val client: SuspendableJetClient,
    override val tagDescriptor: TaskTagDescriptor
) : BasicTask {

    override val nameDescriptor: CodeOneLineCompleteTask = CodeOneLineCompleteTask
    override val schemaDescriptor: CodeOneLineCompleteTask.Jet.Schema = CodeOneLineCompleteTask.Jet.Schema

    override suspend fun execute(parameters: TaskParameters): Flow<TaskStreamData> {
        // A missing prefix or suffix fails with a bad request before the client is called.
        val prefix = parameters.attributes[schemaDescriptor.prefix] ?: badRequest("Expected ${schemaDescriptor.prefix.name} parameter")
        val suffix = parameters.attributes[schemaDescriptor.suffix] ?: badRequest("Expected ${schemaDescriptor.suffix.name} parameter")
        // These three may be null and are handed to the client unchanged.
        val filepath = parameters.attributes[schemaDescriptor.filepath]
        val context = parameters.attributes[schemaDescriptor.context]
        val useControl = parameters.attributes[schemaDescriptor.useControl]

        // The 48-token length and the newline stop token keep the request aimed at completing a
        // single line.
        val completion = client.complete(prefix, suffix, filepath, length = TOKEN_LIMIT, stopToken = STOP_TOKEN, context = context, useControl = useControl)

        // The flow emits exactly one TaskStreamText, and only after the whole completion has
        // returned.
        return flowOf(completion).map(::TaskStreamText)
    }

    public companion object {
        const val TOKEN_LIMIT: Int = 48
        const val STOP_TOKEN: String = "\n"
    }

    /**
     * The task list is built once, at construction. flatMap joins the per-client lists in client
     * order.
     */
    public class Provider(clients: List<SuspendableJetClient>) : TasksProvider {
        override val tasks: List<Task> = clients.flatMap { client ->
            val task = when (client.model) {
                // The base task carries the Default tag, and each alias makes the same instance
                // reachable under another tag.
                JetModel.All.Medium -> CodeOneLineJetCompleteTask(client, Jet.All.Default).let {
                    listOf(
                        it,
                        it.alias(CodeOneLineCompleteTask, Jet.All.Small),
                        it,
                        it.alias(CodeOneLineCompleteTask, Jet.All.Medium)
                    )
                }
                JetModel.Kotlin.Medium -> CodeOneLineJetCompleteTaskV2(client, Jet.Kotlin.Default).let {
                    listOf(
                        it,
                        it.alias(CodeOneLineCompleteTask, Jet.Kotlin.Medium),
                        it.alias(CodeOneLineCompleteTask, Jet.Kotlin.Small),
                        it.alias(CodeOneLineCompleteTask, Jet.Kotlin.Tiny),
                    )
                }
                JetModel.Python.Medium -> CodeOneLineJetCompleteTaskV2(client, Jet.Python.Default).let {
                    listOf(
                        it,
                        it.alias(CodeOneLineCompleteTask, Jet.Python.Medium),
                        it.alias(CodeOneLineCompleteTask, Jet.Python.Small),
                        it.alias(CodeOneLineCompleteTask, Jet.Python.Tiny),
                    )
                }
                JetModel.HCL.Small -> CodeOneLineJetCompleteTask(client, Jet.HCL.Default).let {
                    listOf(
                        it,
                        it.alias(CodeOneLineCompleteTask, Jet.HCL.Small),
                        it.alias(CodeOneLineCompleteTask, Jet.HCL.Tiny)
                    )
                }

                // The when is used as a value, so it must cover every model. Any new JetModel
                // needs a branch here, even if that branch only yields null.
                JetModel.All.Small, JetModel.Kotlin.Small, JetModel.Python.Small,
                JetModel.Kotlin.Tiny, JetModel.Python.Tiny,
                JetModel.CSharp.Small, JetModel.CSharp.Tiny,
                JetModel.Go.Small,
                JetModel.Js.Small, JetModel.Js.Tiny,
                JetModel.HCL.Tiny,
                JetModel.Shell.Small, JetModel.Shell.Tiny -> null
            }
            // A null result becomes an empty list, so that client adds no tasks.
            task ?: emptyList()
        }
    }

}
