// Stand-in for the ActiveAndroid ORM library (com.michaelpardo:activeandroid): a SELECT or DELETE on one
// model's table. Values go as bound arguments.
package com.activeandroid.query;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;

import java.util.ArrayList;
import java.util.List;

public final class From {
    private final Class<? extends Model> type;
    private final boolean delete;
    private String where;
    private Object[] whereArgs = new Object[0];
    private String orderBy;

    From(Class<? extends Model> type, boolean delete) {
        this.type = type;
        this.delete = delete;
    }

    public From where(String clause, Object... args) {
        where = clause;
        whereArgs = args == null ? new Object[0] : args;
        return this;
    }

    public From orderBy(String orderBy) {
        this.orderBy = orderBy;
        return this;
    }

    public String toSql() {
        StringBuilder sql = new StringBuilder(delete ? "DELETE" : "SELECT *");
        sql.append(" FROM \"").append(ActiveAndroid.tableName(type)).append("\"");
        if (where != null) {
            sql.append(" WHERE ").append(where);
        }
        if (orderBy != null) {
            sql.append(" ORDER BY ").append(orderBy);
        }
        return sql.toString();
    }

    public Object[] getArguments() {
        return whereArgs.clone();
    }

    /** The matching rows for a select; for a delete, removes them and returns an empty list. */
    @SuppressWarnings("unchecked")
    public <T> List<T> execute() {
        if (delete) {
            ActiveAndroid.execute(type, toSql(), whereArgs);
            return new ArrayList<>();
        }
        return (List<T>) (List<?>) ActiveAndroid.query(type, toSql(), whereArgs);
    }

    /** The first matching row, or null. */
    @SuppressWarnings("unchecked")
    public <T> T executeSingle() {
        List<Model> rows = ActiveAndroid.query(type, toSql() + " LIMIT 1", whereArgs);
        return rows.isEmpty() ? null : (T) rows.get(0);
    }
}
