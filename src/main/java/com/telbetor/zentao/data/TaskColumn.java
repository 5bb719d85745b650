/*
 * Names the task columns, used as Enum keys into an entity's values.
 */
package com.telbetor.zentao.data;

public enum TaskColumn {
    project, story, name, desc, type, pri, estimate, consumed, left, estStarted, deadline, assignedTo, finishedDate
}
