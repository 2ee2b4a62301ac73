/* Replacement for afinal's DbModel: one row of a raw query, column name to value. */
package net.tsz.afinal.db.sqlite;

import java.util.HashMap;
import java.util.Map;

public class DbModel {
    private final Map<String, Object> values = new HashMap<>();

    public void set(String column, Object value) {
        values.put(column, value);
    }

    /**
     * Only getString here; afinal's DbModel also has int, long and date getters.
     */
    public String getString(String column) {
        Object value = values.get(column);
        return value == null ? null : String.valueOf(value);
    }
}
