/*
 * A row's own check, run by FormRow.validate only after the required check passes.
 */
package com.telbetor.zentao.form;

public interface DoFormRowValidateHandler<T> {
    FormValidationResult doFormRowValidate(FormDescriptor descriptor, FormRow<T> row, T value);
}
