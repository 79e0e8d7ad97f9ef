// Stand-in for the platform's task ids: a task's id is its name and its tag.
package ai.grazie.model.task.id

data class TaskTag(val value: String)

class TaskTagDescriptor(val tag: TaskTag)

class TaskName(private val value: String) {
    /** The id of the task of this name under the tag. */
    fun tag(tag: TaskTag): String = "$value:${tag.value}"
}

open class TaskNameDescriptor(val name: TaskName)
