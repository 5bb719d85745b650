/*
 * Declares callbacks for a form: submitted values keyed by field name, a boolean operation result,
 * or a validation failure with its descriptor.
 */
package com.telbetor.zentao.form;

import com.telbetor.zentao.utils.BoolOperateResult;

import java.util.HashMap;

public interface OnSumitFormListener {

    void onSubmitForm(HashMap<String, Object> formValues);

    void afterSubmitForm(BoolOperateResult operateResult);

    void onValidateFailed(FormValidationResult validateResult, FormDescriptor formDescriptor);
}
