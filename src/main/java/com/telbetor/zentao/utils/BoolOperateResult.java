/*
 * Wraps a Boolean OperateResult in its own class, copying the result, message and code and sharing
 * the same data reference.
 */
package com.telbetor.zentao.utils;

public class BoolOperateResult extends OperateResult<Boolean> {

    public BoolOperateResult(OperateResult<Boolean> source) {
        super(source.getResult(), source.getMessage(), source.getCode());
        setData(source.getData());
    }
}
