// Stand-in for the ActiveAndroid ORM library (com.michaelpardo:activeandroid): an UPDATE on one model's
// table. The set's values are bound first, then the where's.
package com.activeandroid.query;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;

/**
 * Builds one UPDATE and its arguments; execute passes both to ActiveAndroid.execute and drops the
 * changed-row count that call returns.
 */
public final class Set {
    private final Class<? extends Model> type;
    private final String assignments;
    private final Object[] setArgs;
    private String where;
    private Object[] whereArgs = new Object[0];

    Set(Class<? extends Model> type, String assignments, Object[] args) {
        this.type = type;
        this.assignments = assignments;
        this.setArgs = args == null ? new Object[0] : args;
    }

    public Set where(String clause, Object... args) {
        where = clause;
        whereArgs = args == null ? new Object[0] : args;
        return this;
    }

    public String toSql() {
        return "UPDATE \"" + ActiveAndroid.tableName(type) + "\" SET " + assignments
                + (where != null ? " WHERE " + where : "");
    }

    public Object[] getArguments() {
        Object[] args = new Object[setArgs.length + whereArgs.length];
        System.arraycopy(setArgs, 0, args, 0, setArgs.length);
        System.arraycopy(whereArgs, 0, args, setArgs.length, whereArgs.length);
        return args;
    }

    public void execute() {
        ActiveAndroid.execute(type, toSql(), getArguments());
    }
}
