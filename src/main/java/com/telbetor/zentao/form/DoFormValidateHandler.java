/*
 * A form-wide check, run by FormDescriptor.validate only once every row has passed.
 */
package com.telbetor.zentao.form;

public interface DoFormValidateHandler {
    FormValidationResult doFormValidate(FormDescriptor descriptor);
}
