// Stand-in for the ActiveAndroid ORM library (com.michaelpardo:activeandroid): UPDATE builder.
package com.activeandroid.query;

import com.activeandroid.Model;

public final class Update {
    private final Class<? extends Model> type;

    public Update(Class<? extends Model> type) {
        this.type = type;
    }

    /** assignments such as "a=?,b=?", with one arg per "?". */
    public Set set(String assignments, Object... args) {
        return new Set(type, assignments, args);
    }
}
