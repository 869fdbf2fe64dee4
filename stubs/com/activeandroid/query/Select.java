// Stand-in for the ActiveAndroid ORM library (com.michaelpardo:activeandroid): SELECT builder.
package com.activeandroid.query;

import com.activeandroid.Model;

public final class Select {
    public From from(Class<? extends Model> type) {
        return new From(type, false);
    }
}
