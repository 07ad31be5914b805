// Small stand-in replacement for ActiveAndroid, written for this project because no registry
// serves the library. Reads the @Table/@Column annotations of a Model class, builds its CREATE
// TABLE statement, turns objects into ContentValues and cursor rows back into objects, and runs
// the selects used by com.activeandroid.query.From. Values always go through SQL parameters.
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class TableInfo {
    /**
     * ActiveAndroid reads the id column name from the table annotation, where it defaults to "Id";
     * this stub always uses "Id".
     */
    static final String ID = "Id";

    private static final Map<Class<?>, TableInfo> CACHE = new ConcurrentHashMap<>();

    final String tableName;
    private final Class<? extends Model> type;
    private final List<Field> fields = new ArrayList<>();
    private final List<String> columns = new ArrayList<>();

    private TableInfo(Class<? extends Model> type) {
        this.type = type;
        Table table = type.getAnnotation(Table.class);
        tableName = table != null ? table.name() : type.getSimpleName();
        for (Class<?> c = type; c != null && c != Model.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                Column column = field.getAnnotation(Column.class);
                if (column == null || Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                field.setAccessible(true);
                fields.add(field);
                columns.add(column.name().isEmpty() ? field.getName() : column.name());
            }
        }
    }

    static TableInfo of(Class<? extends Model> type) {
        return CACHE.computeIfAbsent(type, t -> new TableInfo(type));
    }

    String createSql() {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS \"").append(tableName)
                .append("\" (\"").append(ID).append("\" INTEGER PRIMARY KEY AUTOINCREMENT");
        for (int i = 0; i < fields.size(); i++) {
            Field field = fields.get(i);
            Column column = field.getAnnotation(Column.class);
            sql.append(", \"").append(columns.get(i)).append("\" ").append(sqlType(field.getType()));
            if (column.unique()) {
                sql.append(" UNIQUE ON CONFLICT ").append(column.onUniqueConflict().name());
            }
        }
        return sql.append(")").toString();
    }

    private static String sqlType(Class<?> t) {
        if (t == Double.class || t == double.class || t == Float.class || t == float.class) {
            return "REAL";
        }
        if (t == Boolean.class || t == boolean.class || t == Integer.class || t == int.class
                || t == Long.class || t == long.class || t == Short.class || t == short.class
                || t == Date.class) {
            return "INTEGER";
        }
        return "TEXT";
    }

    ContentValues toValues(Model model) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < fields.size(); i++) {
            String column = columns.get(i);
            Object value;
            try {
                value = fields.get(i).get(model);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
            if (value == null) {
                values.putNull(column);
            } else if (value instanceof String) {
                values.put(column, (String) value);
            } else if (value instanceof Boolean) {
                values.put(column, ((Boolean) value) ? 1 : 0);
            } else if (value instanceof Integer || value instanceof Short) {
                values.put(column, ((Number) value).intValue());
            } else if (value instanceof Long) {
                values.put(column, (Long) value);
            } else if (value instanceof Double || value instanceof Float) {
                values.put(column, ((Number) value).doubleValue());
            } else if (value instanceof Date) {
                values.put(column, ((Date) value).getTime());
            } else {
                // This stub stores any other type as its toString text, whereas ActiveAndroid
                // stores a referenced Model as its id and an enum by its name.
                values.put(column, value.toString());
            }
        }
        return values;
    }

    /**
     * Only the types below are read back. Fields of any other type, such as enums or Model
     * references, which ActiveAndroid does load, keep the value the no-argument constructor gave
     * them.
     */
    private Model fromCursor(Cursor cursor) throws ReflectiveOperationException {
        Constructor<? extends Model> constructor = type.getDeclaredConstructor();
        constructor.setAccessible(true);
        Model model = constructor.newInstance();
        model.setId(cursor.getLong(cursor.getColumnIndexOrThrow(ID)));
        for (int i = 0; i < fields.size(); i++) {
            int index = cursor.getColumnIndex(columns.get(i));
            if (index < 0) {
                continue;
            }
            Field field = fields.get(i);
            Class<?> t = field.getType();
            if (cursor.isNull(index)) {
                if (!t.isPrimitive()) {
                    field.set(model, null);
                }
            } else if (t == String.class) {
                field.set(model, cursor.getString(index));
            } else if (t == Boolean.class || t == boolean.class) {
                field.set(model, cursor.getInt(index) != 0);
            } else if (t == Integer.class || t == int.class) {
                field.set(model, cursor.getInt(index));
            } else if (t == Short.class || t == short.class) {
                field.set(model, cursor.getShort(index));
            } else if (t == Long.class || t == long.class) {
                field.set(model, cursor.getLong(index));
            } else if (t == Double.class || t == double.class) {
                field.set(model, cursor.getDouble(index));
            } else if (t == Float.class || t == float.class) {
                field.set(model, cursor.getFloat(index));
            } else if (t == Date.class) {
                field.set(model, new Date(cursor.getLong(index)));
            }
        }
        return model;
    }

    /**
     * Selects rows of the model class. selection uses "?" placeholders filled from args, in order;
     * orderBy and limit may be null. Used by com.activeandroid.query.From.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Model> List<T> query(Class<? extends Model> type, String selection,
            String[] args, String orderBy, String limit) {
        TableInfo info = of(type);
        List<T> result = new ArrayList<>();
        synchronized (ActiveAndroid.LOCK) {
            SQLiteDatabase db = ActiveAndroid.databaseFor(info);
            Cursor cursor = db.query(info.tableName, null, selection, args, null, null,
                    orderBy, limit);
            try {
                while (cursor.moveToNext()) {
                    result.add((T) info.fromCursor(cursor));
                }
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException("Cannot read a row of " + info.tableName, e);
            } finally {
                cursor.close();
            }
        }
        return result;
    }
}
