/*
 * Replacement for afinal's FinalDb over the platform's SQLiteDatabase ("afinal.db"), with the
 * members the app calls. A bean's table is made on its first use; String and int fields are stored
 * as they are (null stays null), a Date as its milliseconds, so it comes back equal and sorts by
 * time. save inserts a row with a new id, update writes a row by its id.
 */
package net.tsz.afinal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import net.tsz.afinal.db.sqlite.DbModel;
import net.tsz.afinal.db.table.TableInfo;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class FinalDb {
    /**
     * Instances are cached per application Context in a weak map, whereas afinal's own FinalDb
     * keys its cache by database name.
     */
    private static final Map<Context, FinalDb> DAOS = new WeakHashMap<>();
    private final SQLiteDatabase db;

    private FinalDb(Context context) {
        db = context.openOrCreateDatabase("afinal.db", Context.MODE_PRIVATE, null);
    }

    public static synchronized FinalDb create(Context context) {
        Context app = context.getApplicationContext();
        FinalDb dao = DAOS.get(app);
        if (dao == null) {
            dao = new FinalDb(app);
            DAOS.put(app, dao);
        }
        return dao;
    }

    public <T> List<T> findAll(Class<T> clazz) {
        return query(clazz, null);
    }

    public <T> List<T> findAllByWhere(Class<T> clazz, String strWhere) {
        return query(clazz, strWhere);
    }

    public void save(Object entity) {
        TableInfo table = table(entity.getClass());
        db.insertOrThrow(table.getTableName(), null, values(table, entity));
    }

    public void update(Object entity) {
        TableInfo table = table(entity.getClass());
        Object id = null;
        for (Field field : table.getColumns()) {
            if (field.getName().equals("id")) {
                id = read(field, entity);
            }
        }
        db.update(table.getTableName(), values(table, entity), "id=?", new String[]{String.valueOf(id)});
    }

    public void deleteByWhere(Class<?> clazz, String strWhere) {
        db.delete(table(clazz).getTableName(), strWhere, null);
    }

    public DbModel findDbModelBySQL(String sql) {
        List<DbModel> models = findDbModelListBySQL(sql);
        return models.isEmpty() ? null : models.get(0);
    }

    public List<DbModel> findDbModelListBySQL(String sql) {
        List<DbModel> models = new ArrayList<>();
        Cursor cursor = db.rawQuery(sql, null);
        try {
            while (cursor.moveToNext()) {
                DbModel model = new DbModel();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    model.set(cursor.getColumnName(i), cursor.isNull(i) ? null : cursor.getString(i));
                }
                models.add(model);
            }
        } finally {
            cursor.close();
        }
        return models;
    }

    private TableInfo table(Class<?> clazz) {
        TableInfo table = TableInfo.get(clazz);
        db.execSQL(table.getCreateSql());
        return table;
    }

    private <T> List<T> query(Class<T> clazz, String strWhere) {
        TableInfo table = table(clazz);
        List<T> list = new ArrayList<>();
        Cursor cursor = db.query(table.getTableName(), null, strWhere, null, null, null, null);
        try {
            while (cursor.moveToNext()) {
                T entity = clazz.newInstance();
                for (Field field : table.getColumns()) {
                    int i = cursor.getColumnIndexOrThrow(field.getName());
                    Object value = null;
                    if (!cursor.isNull(i)) {
                        if (field.getType() == String.class) {
                            value = cursor.getString(i);
                        } else if (field.getType() == Date.class) {
                            value = new Date(cursor.getLong(i));
                        } else {
                            // Every column that is not a String or a Date is read with getInt, so
                            // this stub maps only String, int or Integer, and Date fields.
                            // afinal's own FinalDb also maps long, float, double and boolean
                            // fields.
                            value = cursor.getInt(i);
                        }
                    }
                    if (value != null || !field.getType().isPrimitive()) {
                        field.set(entity, value);
                    }
                }
                list.add(entity);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        } finally {
            cursor.close();
        }
        return list;
    }

    private ContentValues values(TableInfo table, Object entity) {
        ContentValues values = new ContentValues();
        for (Field field : table.getColumns()) {
            if (field.getName().equals("id")) {
                continue;
            }
            Object value = read(field, entity);
            if (value == null) {
                values.putNull(field.getName());
            } else if (value instanceof Date) {
                values.put(field.getName(), ((Date) value).getTime());
            } else if (value instanceof Integer) {
                values.put(field.getName(), (Integer) value);
            } else {
                values.put(field.getName(), value.toString());
            }
        }
        return values;
    }

    private static Object read(Field field, Object entity) {
        try {
            return field.get(entity);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
