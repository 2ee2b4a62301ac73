/*
 * Replacement for afinal's TableInfo: a bean's table name (from @Table) and its columns, one for
 * each String, int or Date field; the int field "id" is the row's key.
 */
package net.tsz.afinal.db.table;

import net.tsz.afinal.annotation.sqlite.Table;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public class TableInfo {
    private final String tableName;
    private final List<Field> columns = new ArrayList<>();

    private TableInfo(Class<?> clazz) {
        Table table = clazz.getAnnotation(Table.class);
        tableName = table != null ? table.name() : clazz.getName().replace('.', '_');
        for (Field field : clazz.getDeclaredFields()) {
            int modifiers = field.getModifiers();
            if (!Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers)) {
                field.setAccessible(true);
                columns.add(field);
            }
        }
    }

    public static TableInfo get(Class<?> clazz) {
        return new TableInfo(clazz);
    }

    public String getTableName() {
        return tableName;
    }

    public List<Field> getColumns() {
        return columns;
    }

    public String getCreateSql() {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + tableName
                + " (id INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Field field : columns) {
            // Only a field named id becomes the key here. afinal's TableInfo also accepts a field
            // annotated @Id or one named _id.
            if (!field.getName().equals("id")) {
                sql.append(", ").append(field.getName())
                        .append(field.getType() == String.class ? " TEXT" : " INTEGER");
            }
        }
        return sql.append(")").toString();
    }
}
