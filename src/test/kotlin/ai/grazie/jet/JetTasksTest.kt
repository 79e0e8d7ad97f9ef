/*
 * Checks the clients and tasks end to end against the loopback completion server, which the
 * companion starts once on a free port and stops after all tests. Every client sends through a
 * recording HTTP client that parses each body into a Request before forwarding it, so tests can
 * compare what was sent. JUnit makes a fresh instance for each test method, so the recorded
 * request starts at null in each test. Expected completions are traced through the server's
 * longest-match counting over the prefix and the context items.
 */
package ai.grazie.jet

import ai.grazie.client.common.JdkHTTPClient
import ai.grazie.client.common.SuspendableHTTPClient
import ai.grazie.client.common.model.RequestOptions
import ai.grazie.jet.api.JetCompletionAPI
import ai.grazie.jet.client.SuspendableJetClient
import ai.grazie.jet.server.serve
import ai.grazie.jet.task.CodeMultiLineJetCompleteTask
import ai.grazie.jet.task.CodeOneLineJetCompleteTask
import ai.grazie.jet.task.CodeOneLineJetCompleteTaskV2
import ai.grazie.jet.task.OneLineJetCompletionTask
import ai.grazie.model.cloud.AuthType
import ai.grazie.model.cloud.exceptions.BadRequestException
import ai.grazie.model.jet.Context
import ai.grazie.model.jet.JetModel
import ai.grazie.model.task.data.TaskStreamExecutionMetadata
import ai.grazie.model.task.data.TaskStreamText
import ai.grazie.model.task.library.code.CodeCompleteMetadata
import ai.grazie.model.task.library.code.CodeMultiLineCompleteTask
import ai.grazie.model.task.library.code.CodeOneLineCompleteTask.Jet
import ai.grazie.model.task.library.code.attributes.CodeCompletionAttributes
import ai.grazie.tasks.model.Task
import ai.grazie.tasks.model.TasksProvider
import ai.grazie.utils.json.JSON
import example.clients
import example.parameters
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.serializer
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class JetTasksTest {
    companion object {
        /**
         * Port 0 lets the system pick a free port, and url reads back the one chosen.
         */
        private val server = serve(0)
        private val url = "http://localhost:${server.address.port}"

        @JvmStatic
        @AfterAll
        fun stop() = server.stop(0)
    }

    /** Keeps the last request. */
    private val http = object : SuspendableHTTPClient {
        var sent: JetCompletionAPI.Request? = null

        // Records before forwarding, so a body that does not parse as a Request throws here and
        // never reaches the server.
        override suspend fun send(url: String, body: ByteArray, options: RequestOptions): SuspendableHTTPClient.Response {
            sent = JSON.Default.parse(serializer(), body.decodeToString())
            return JdkHTTPClient().send(url, body, options)
        }
    }
    private val clients = clients(url, http)
    /**
     * Each JetModel object appears once in clients, so single finds exactly one.
     */
    private fun client(model: JetModel) = clients.single { it.model == model }
    /**
     * Builds the parameters from name=value strings as the command line does, then collects the
     * whole stream.
     */
    private fun run(task: Task, vararg args: String) = runBlocking { task.execute(parameters(args.toList())).toList() }

    private val context = Context(listOf(Context.Item("file", "Util.kt", "val a = twice(1)\nval b = twice(2)\nval c = twice(1)\n")))

    @Test
    fun `completeV2 sends the request and completes from the context up to the stop token, with token metadata`() = runBlocking {
        // The prefix's last token, twi, is the healing prefix. Each twice in Util.kt follows ' = '
        // as the prefix does, so twice is taken with a count of 3 of 3, then (. Next comes 1, with
        // 2 of 3 against 2, then ) and a newline. That gives a probability of 2/3 and the text
        // twice(1) without twi, cut at the stop newline.
        val response = client(JetModel.Kotlin.Medium).completeV2("val y = twi", "", "Main.kt", 9, "\n", context, true, false, true)
        val item = JetCompletionAPI.ContextItem("file", "Util.kt", context.items[0].content)
        // The expected Request fixes which field each positional argument of completeV2 lands in,
        // and shows that the model's id, not its tag, is sent.
        assertEquals(JetCompletionAPI.Request("kotlin-medium", "val y = twi", "", "Main.kt", 9, "\n", listOf(item), true, false, true), http.sent)
        assertEquals("ce(1)", response.completion)
        assertEquals(listOf("twice", "(", "1", ")", "\n"), response.tokens)
        assertEquals(2.0 / 3, response.completionProbability, 1e-9)
    }

    @Test
    fun `complete gives the completion text alone`() = runBlocking {
        // The server's complete reads neither the model nor the filepath, so this text matches the
        // V2 test's.
        assertEquals("ce(1)", client(JetModel.Go.Small).complete("val y = twi", "", null, 9, "\n", context))
    }

    @Test
    fun `a one-line task reached through an alias tag emits the completion as one text item`() {
        // The HCL small client's provider also makes a task under the tiny tag, found here by that
        // id.
        val task = CodeOneLineJetCompleteTask.Provider(listOf(client(JetModel.HCL.Small))).tasks
            .single { it.id == "code-complete-one-line:jet-hcl-tiny" }
        // In the prefix, 'x = ' was followed by "a" and 'y = ' by "b". The match that reaches back
        // to x is longer, so "a" wins.
        assertEquals(listOf(TaskStreamText("\"a\"")), run(task, "prefix=x = \"a\"\ny = \"b\"\nx = ", "suffix="))
    }

    @Test
    fun `a one-line V2 task emits the text, then the token metadata only when asked`() {
        val task = CodeOneLineJetCompleteTask.Provider(listOf(client(JetModel.Python.Medium))).tasks.first()
        val prefix = "prefix=x = f(1)\ny = f(2)\nz = f("
        // After 'f(', both 1 and 2 follow with runs of equal length, so each counts 1 of 2 and the
        // first seen, 1, is taken, which gives a probability of 0.5.
        val (text, metadata) = run(task, prefix, "suffix=)", "provideLogitsMetadata=true")
        assertEquals(TaskStreamText("1)"), text)
        // The metadata item carries CodeCompleteMetadata as JSON text under the metadata key.
        val json = (metadata as TaskStreamExecutionMetadata).attributes[CodeCompletionAttributes.metadata]!!
        val parsed = JSON.Default.parse(serializer<CodeCompleteMetadata>(), json)
        assertEquals(listOf("1", ")", "\n"), parsed.tokens)
        assertEquals(0.5, parsed.completionProbability)
        // Without provideLogitsMetadata, only the text item is emitted.
        assertEquals(listOf(text), run(task, prefix, "suffix=)"))
    }

    @Test
    fun `a multi-line task completes over several lines and stops at the first blank line`() {
        val task = CodeMultiLineJetCompleteTask.Provider(listOf(client(JetModel.Kotlin.Medium))).tasks.single()
        // 'fun b() {\n' matches 'fun a() {\n' for the longest run, so the server copies a's body.
        // The expected text ends where that body's blank line starts.
        val prefix = "prefix=fun a() {\n    f(1)\n    g(2)\n\n    h(3)\n}\nfun b() {\n"
        assertEquals(listOf(TaskStreamText("    f(1)\n    g(2)")), run(task, prefix, "suffix=}"))
    }

    @Test
    fun `the Providers give tasks for their models only, under each tag`() {
        // Maps each client's model tag to the tags of the tasks its provider makes, with the name
        // prefix stripped. Models with no tasks drop out.
        fun ids(provider: (List<SuspendableJetClient>) -> TasksProvider, name: String) = clients
            .associate { it.model.tag to provider(listOf(it)).tasks.map { task -> task.id.removePrefix("$name:jet-") }.toSet() }
            .filterValues { it.isNotEmpty() }
        // Only these four models get one-line tasks, each under its plain language tag plus some
        // size tags. Kotlin medium, for instance, also serves the small and tiny tags.
        assertEquals(mapOf(
            "jet-all-medium" to setOf("all", "all-small", "all-medium"),
            "jet-kotlin-medium" to setOf("kotlin", "kotlin-medium", "kotlin-small", "kotlin-tiny"),
            "jet-python-medium" to setOf("python", "python-medium", "python-small", "python-tiny"),
            "jet-hcl-small" to setOf("hcl", "hcl-small", "hcl-tiny"),
        ), ids(CodeOneLineJetCompleteTask::Provider, "code-complete-one-line"))
        assertEquals(mapOf("jet-kotlin-medium" to setOf("kotlin"), "jet-python-medium" to setOf("python")),
            ids(CodeMultiLineJetCompleteTask::Provider, "code-complete-multi-line"))
    }

    @Test
    fun `the older registry holds one task per client under its model's tag, completing from parameters by name`() = runBlocking {
        val registry = OneLineJetCompletionTask.registry(clients)
        assertEquals(clients.size, registry.tasks.size)
        // The key comes from the model's tag, while the request carries its id, go-small.
        val task = registry.tasks.getValue("code-complete-one-line:jet-go-small")
        assertEquals(listOf("1"), task.execute(parameters(listOf("prefix=x = 1\ny = 2\nx = ", "suffix="))).toList())
        assertEquals("go-small", http.sent?.model)
    }

    @Test
    fun `a missing prefix or suffix is a bad request before anything is sent, and an error in the older task`() {
        val client = client(JetModel.Kotlin.Medium)
        val tasks = listOf(
            CodeOneLineJetCompleteTask(client, Jet.All.Default),
            CodeOneLineJetCompleteTaskV2(client, Jet.Kotlin.Default),
            CodeMultiLineJetCompleteTask(client, CodeMultiLineCompleteTask.Jet.Kotlin.Default),
        )
        // 'suffix=' gives an empty suffix but no prefix, and 'prefix=x' the reverse.
        // TaskParameters.get raises the bad request for whichever key is missing.
        for (task in tasks) for (args in listOf("suffix=", "prefix=x")) assertThrows<BadRequestException> { run(task, args) }
        val older = OneLineJetCompletionTask(client)
        // The older task is expected to throw IllegalStateException from execute itself, before
        // any flow is collected.
        for (args in listOf("suffix=", "prefix=x")) assertThrows<IllegalStateException> { runBlocking { older.execute(parameters(listOf(args))) } }
        // sent stays null only if no task reached the HTTP client.
        assertNull(http.sent)
    }

    @Test
    fun `a server answer with no body makes completeV2 fail`() {
        val empty = object : SuspendableHTTPClient {
            override suspend fun send(url: String, body: ByteArray, options: RequestOptions) = SuspendableHTTPClient.Response(null)
        }
        val client = SuspendableJetClient(JetModel.Go.Small, url, AuthType.Service, empty)
        // completeV2 is expected to fail with NullPointerException when the answer has no body.
        assertThrows<NullPointerException> { runBlocking { client.completeV2("x", "", null, 4) } }
    }
}
