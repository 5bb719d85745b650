/*
 * Adds a bundle beside the inherited result, code, message and data; the bundle is set in the
 * constructor and has no setter.
 */
package com.telbetor.zentao.utils;

/**
 * An operation result that also carries a bundle, such as the raw answer of a server.
 */
public class OperateBundle<T, D> extends OperateResult<T> {
    private D bundle;

    public OperateBundle(T result, String message, int code, D bundle) {
        super(result, message, code);
        this.bundle = bundle;
    }

    public D getBundle() {
        return bundle;
    }
}
