/*
 * accept carries code 0; deny carries the caller's code, such as the 1001 that FormRow uses for a
 * missing required value.
 */
package com.telbetor.zentao.form;

import com.telbetor.zentao.utils.OperateResult;

/**
 * A validation outcome: accepted, or denied with a code and a message.
 */
public class FormValidationResult extends OperateResult<Boolean> {

    public FormValidationResult(boolean result, int code) {
        super(result, code);
    }

    public static FormValidationResult accept() {
        return new FormValidationResult(true, 0);
    }

    public static FormValidationResult deny(int code) {
        return new FormValidationResult(false, code);
    }
}
