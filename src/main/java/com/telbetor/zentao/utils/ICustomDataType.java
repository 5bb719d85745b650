/*
 * User reads each list as customData[module()][field()] through these two keys.
 */
package com.telbetor.zentao.utils;

/**
 * Names a list of the server's custom data: its module and field.
 */
public interface ICustomDataType {
    String module();

    String field();
}
