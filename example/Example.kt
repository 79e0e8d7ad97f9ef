// The start: does the task host's part. It makes a client per model against the server that
// JET_SERVER_URL names, takes the tasks of both Providers and of the older registry, and runs the
// one named on the command line with the parameters given as name=value.
package example

import ai.grazie.client.common.JdkHTTPClient
import ai.grazie.client.common.SuspendableHTTPClient
import ai.grazie.jet.client.SuspendableJetClient
import ai.grazie.jet.task.CodeMultiLineJetCompleteTask
import ai.grazie.jet.task.CodeOneLineJetCompleteTask
import ai.grazie.jet.task.OneLineJetCompletionTask
import ai.grazie.model.cloud.AuthType
import ai.grazie.model.jet.Context
import ai.grazie.model.jet.JetModel
import ai.grazie.model.task.data.TaskStreamExecutionMetadata
import ai.grazie.model.task.data.TaskStreamText
import ai.grazie.model.task.exec.TaskParameters
import ai.grazie.model.task.library.code.attributes.CodeCompletionAttributes
import ai.grazie.utils.attributes.Attributes
import kotlinx.coroutines.runBlocking
import java.io.File
import kotlin.reflect.KClass
import kotlin.system.exitProcess

private fun models(type: KClass<out JetModel>): List<JetModel> =
    type.objectInstance?.let(::listOf) ?: type.sealedSubclasses.flatMap(::models)

/** A client for each model, against the server at the URL. */
fun clients(url: String, http: SuspendableHTTPClient = JdkHTTPClient()) =
    models(JetModel::class).map { SuspendableJetClient(it, url, AuthType.Service, http) }

/** Parameters from name=value arguments: context takes comma-separated files, the flags true or false. */
fun parameters(args: List<String>): TaskParameters {
    val given = args.associate { it.substringBefore('=') to it.substringAfter('=') }
    val context = given["context"]?.split(',')?.map { Context.Item("file", it, File(it).readText()) }?.let(::Context)
    val flags = listOf("useControl", "provideLogitsMetadata").associateWith { given[it]?.toBoolean() }
    return TaskParameters(Attributes(given + flags + ("context" to context)))
}

fun main(args: Array<String>) = runBlocking {
    val clients = clients(System.getenv("JET_SERVER_URL") ?: "http://localhost:8765")
    val tasks = (CodeOneLineJetCompleteTask.Provider(clients).tasks + CodeMultiLineJetCompleteTask.Provider(clients).tasks)
        .associateBy { it.id }
    // The older tasks' ids meet the newer ones', so they stand apart under "older/".
    val older = OneLineJetCompletionTask.registry(clients).tasks.mapKeys { "older/${it.key}" }
    if (args.isEmpty()) return@runBlocking (tasks.keys + older.keys).forEach(::println)
    try {
        val given = parameters(args.drop(1))
        older[args[0]]?.execute(given)?.collect(::println)
            ?: tasks.getValue(args[0]).execute(given).collect {
                when (it) {
                    is TaskStreamText -> println(it.text)
                    is TaskStreamExecutionMetadata -> println(it.attributes[CodeCompletionAttributes.metadata])
                }
            }
    } catch (e: Exception) {
        System.err.println(e.message ?: e)
        exitProcess(1)
    }
}
