/*
 * Names two project columns, used as Enum keys into an entity's values.
 */
package com.telbetor.zentao.data;

public enum ProjectColumn {
    begin, end
}
