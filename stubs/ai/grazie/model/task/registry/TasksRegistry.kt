// Stand-in for the platform's registry of older tasks: tasks by their id.
package ai.grazie.model.task.registry

import ai.grazie.model.task.Task

class TasksRegistry(val tasks: Map<String, Task>) {
    companion object {
        fun of(vararg tasks: Pair<String, Task>): TasksRegistry = TasksRegistry(mapOf(*tasks))
    }
}
