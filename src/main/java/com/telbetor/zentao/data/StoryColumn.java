/*
 * Names the story columns, used as Enum keys into an entity's values.
 */
package com.telbetor.zentao.data;

public enum StoryColumn {
    title, spec, verify, source, pri, estimate, assignedTo, reviewedBy, reviewedDate, closedReason
}
