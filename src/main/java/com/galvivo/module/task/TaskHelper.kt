/*
 * Marks a task done by writing 1 into the preferences under a key built from the task's enum name,
 * e.g. sp_key_task_MOVIE_CAST, through one eagerly created instance.
 */
package com.galvivo.module.task

import com.galvivo.utils.global.SPTools

/** The task centre's tasks; a completed task is kept in the preferences. */
class TaskHelper private constructor() {
    enum class TaskType { MOVIE_CAST }

    fun completeTask(type: TaskType) = SPTools.getInstance().putInt("sp_key_task_" + type.name, 1)

    companion object {
        private val instance = TaskHelper()
        @JvmStatic fun getInstance() = instance
    }
}
