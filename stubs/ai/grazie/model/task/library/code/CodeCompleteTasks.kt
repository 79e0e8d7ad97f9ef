// Stand-in for the platform's code completion task descriptors: only what this project calls.
package ai.grazie.model.task.library.code

import ai.grazie.model.jet.Context
import ai.grazie.model.task.id.TaskName
import ai.grazie.model.task.id.TaskNameDescriptor
import ai.grazie.model.task.id.TaskTag
import ai.grazie.model.task.id.TaskTagDescriptor
import ai.grazie.utils.attributes.Attributes
import kotlinx.serialization.Serializable

/** The parameters of a Jet completion task. */
open class JetCompleteSchema {
    val prefix = Attributes.Key<String>("prefix")
    val suffix = Attributes.Key<String>("suffix")
    val filepath = Attributes.Key<String>("filepath")
    val context = Attributes.Key<Context>("context")
    val useControl = Attributes.Key<Boolean>("useControl")
    val provideLogitsMetadata = Attributes.Key<Boolean>("provideLogitsMetadata")
}

private fun jet(tag: String) = TaskTagDescriptor(TaskTag("jet-$tag"))

object CodeOneLineCompleteTask : TaskNameDescriptor(TaskName("code-complete-one-line")) {
    object Jet {
        object Schema : JetCompleteSchema()

        object All { val Default = jet("all"); val Small = jet("all-small"); val Medium = jet("all-medium") }

        object Kotlin {
            val Default = jet("kotlin")
            val Medium = jet("kotlin-medium")
            val Small = jet("kotlin-small")
            val Tiny = jet("kotlin-tiny")
        }

        object Python {
            val Default = jet("python")
            val Medium = jet("python-medium")
            val Small = jet("python-small")
            val Tiny = jet("python-tiny")
        }

        object HCL { val Default = jet("hcl"); val Small = jet("hcl-small"); val Tiny = jet("hcl-tiny") }
    }
}

object CodeMultiLineCompleteTask : TaskNameDescriptor(TaskName("code-complete-multi-line")) {
    object Jet {
        object Schema : JetCompleteSchema()

        object Kotlin { val Default = jet("kotlin") }

        object Python { val Default = jet("python") }
    }
}

/** A completion's token metadata. */
@Serializable
data class CodeCompleteMetadata(
    val tokenHealingPrefix: String,
    val responseType: String,
    val tokens: List<String>,
    val tokenLogProbs: List<Double>,
    val normalizedTokenLogProbs: List<Double>,
    val tokenEntropies: List<Double>,
    val completionProbability: Double,
)
