/*
 * Groups by module the enums that name custom-data lists. Each constant gives its module string
 * and uses its own name as the field, and User.getFieldCustomDataList reads
 * customData[module][field] with that pair.
 */
package com.telbetor.zentao.utils;

/**
 * The custom lists that the forms read, by module; each list is read under its own name.
 */
public class CustomData {

    public enum Todo implements ICustomDataType {
        typeList, statusList;

        public String module() { return "todo"; }

        /**
         * The key is the constant's name, so renaming a constant changes which list is read.
         */
        public String field() { return name(); }
    }

    public enum Task implements ICustomDataType {
        typeList;

        public String module() { return "task"; }

        public String field() { return name(); }
    }

    public enum Story implements ICustomDataType {
        sourceList, priList, reviewResultList, reasonList;

        public String module() { return "story"; }

        public String field() { return name(); }
    }

    public enum Bug implements ICustomDataType {
        typeList, severityList, priList, osList, browserList, resolutionList;

        public String module() { return "bug"; }

        public String field() { return name(); }
    }
}
