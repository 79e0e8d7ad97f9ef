// Stand-in for the platform's completion models and context: only what this project calls.
package ai.grazie.model.jet

/** Files beside the one being completed, sent along with the request. */
data class Context(val items: List<Item>) {
    data class Item(val type: String, val filepath: String, val content: String)
}

/** A completion model: `id` is sent as the request's model, `tag` tags its tasks. */
sealed class JetModel(language: String, size: String) {
    val id = "$language-$size"
    val tag = "jet-$language-$size"

    sealed class All(size: String) : JetModel("all", size) {
        object Medium : All("medium")
        object Small : All("small")
    }

    sealed class Kotlin(size: String) : JetModel("kotlin", size) {
        object Medium : Kotlin("medium")
        object Small : Kotlin("small")
        object Tiny : Kotlin("tiny")
    }

    sealed class Python(size: String) : JetModel("python", size) {
        object Medium : Python("medium")
        object Small : Python("small")
        object Tiny : Python("tiny")
    }

    sealed class CSharp(size: String) : JetModel("csharp", size) {
        object Small : CSharp("small")
        object Tiny : CSharp("tiny")
    }

    sealed class Go(size: String) : JetModel("go", size) {
        object Small : Go("small")
    }

    sealed class Js(size: String) : JetModel("js", size) {
        object Small : Js("small")
        object Tiny : Js("tiny")
    }

    sealed class HCL(size: String) : JetModel("hcl", size) {
        object Small : HCL("small")
        object Tiny : HCL("tiny")
    }

    sealed class Shell(size: String) : JetModel("shell", size) {
        object Small : Shell("small")
        object Tiny : Shell("tiny")
    }
}
