// Stand-in for the platform's task aliases.
package ai.grazie.tasks.model.utils

import ai.grazie.model.task.id.TaskNameDescriptor
import ai.grazie.model.task.id.TaskTagDescriptor
import ai.grazie.tasks.model.Task

/** The same task under another name and tag. */
fun Task.alias(name: TaskNameDescriptor, tag: TaskTagDescriptor): Task = object : Task by this {
    override val id = name.name.tag(tag.tag)
}
