// Small stand-in replacement for ActiveAndroid, written for this project because no registry
// serves the library. Starting point of a query: new Select().from(SomeModel.class).
package com.activeandroid.query;

import com.activeandroid.Model;

public final class Select {
    public From from(Class<? extends Model> table) {
        return new From(table);
    }
}
