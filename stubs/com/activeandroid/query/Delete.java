// Stand-in for the ActiveAndroid ORM library (com.michaelpardo:activeandroid): DELETE builder.
package com.activeandroid.query;

import com.activeandroid.Model;

public final class Delete {
    public From from(Class<? extends Model> type) {
        return new From(type, true);
    }
}
