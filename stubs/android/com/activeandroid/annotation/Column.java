// Small stand-in replacement for ActiveAndroid, written for this project because no registry
// serves the library. Marks a Model field as a stored column (name defaults to the field name).
package com.activeandroid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {
    String name() default "";

    boolean unique() default false;

    /** Used only when unique is true: becomes "UNIQUE ON CONFLICT <action>" in the table. */
    ConflictAction onUniqueConflict() default ConflictAction.FAIL;

    enum ConflictAction {
        ROLLBACK, ABORT, FAIL, IGNORE, REPLACE
    }
}
