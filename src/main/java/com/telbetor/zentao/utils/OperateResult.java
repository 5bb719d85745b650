/*
 * Mutable holder returned by actions and sign-in. The result, message and data can change after
 * construction, but the code cannot.
 */
package com.telbetor.zentao.utils;

/**
 * The outcome of an operation: its result, a code, a message and any data it carries.
 */
public class OperateResult<T> {
    private T result;
    private String message;
    private int code;
    /**
     * Untyped extra payload; a refused action comes back here as the same object, as
     * ActionHandlerTest checks.
     */
    private Object data;

    public OperateResult(T result, String message, int code) {
        this.result = result;
        this.message = message;
        this.code = code;
    }

    public OperateResult(T result, int code) {
        // Leaves the message null.
        this(result, null, code);
    }

    public T getResult() {
        return result;
    }

    public void setResult(T result) {
        this.result = result;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public Object getData() {
        return data;
    }

    /**
     * Returns this so a result can be built and given data in one expression.
     */
    public OperateResult<T> setData(Object data) {
        this.data = data;
        return this;
    }
}
