// Small stand-in replacement for ActiveAndroid, written for this project because no registry
// serves the library. Marks a Model subclass with the name of the SQLite table that stores it.
package com.activeandroid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Table {
    String name();
}
