/*
 * Bug field names, passed to Entity getters, which read the JSON key of the same name.
 */
package com.telbetor.zentao.data;

public enum BugColumn {
    product, project, title, steps, type, severity, pri, os, browser, openedBuild, assignedTo, mailto, resolution, resolvedBuild
}
