/*
 * Maps the Digest model onto a Realm table named "class_Digest" with three columns: a string
 * primary key "publishedDate" that also has a search index, a date "added" and a string "memes".
 * initTable creates that schema when it is missing. validateTable checks an existing schema and
 * fills the static column indices, which every getter and setter uses, so it has to run before any
 * field is accessed. The JSON importers and copyOrUpdate either find a row by publishedDate or
 * create one, then write the fields through the setters. Equality and hashing depend on realm
 * path, table name and row index, not on field values.
 */
package io.realm;

import android.util.JsonReader;
import android.util.JsonToken;

import com.ralmetec.dailycuriosity.data.Digest;

import io.realm.exceptions.RealmMigrationNeededException;
import io.realm.internal.ColumnType;
import io.realm.internal.ImplicitTransaction;
import io.realm.internal.RealmObjectProxy;
import io.realm.internal.Table;
import io.realm.internal.android.JsonUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DigestRealmProxy extends Digest implements RealmObjectProxy {

    /**
     * Column positions are resolved by name in validateTable and shared by every proxy instance.
     * They stay 0, the default for a static long, until validation runs.
     */
    private static long INDEX_PUBLISHEDDATE;
    private static long INDEX_ADDED;
    private static long INDEX_MEMES;

    @Override
    public String getPublishedDate() {
        // Each accessor checks the realm before it touches the row, so a proxy whose realm is no
        // longer valid is not read or written through.
        realm.checkIfValid();
        return (java.lang.String) row.getString(INDEX_PUBLISHEDDATE);
    }

    @Override
    public void setPublishedDate(String value) {
        realm.checkIfValid();
        row.setString(INDEX_PUBLISHEDDATE, (String) value);
    }

    @Override
    public Date getAdded() {
        realm.checkIfValid();
        return (java.util.Date) row.getDate(INDEX_ADDED);
    }

    @Override
    public void setAdded(Date value) {
        realm.checkIfValid();
        row.setDate(INDEX_ADDED, (Date) value);
    }

    @Override
    public String getMemes() {
        realm.checkIfValid();
        return (java.lang.String) row.getString(INDEX_MEMES);
    }

    @Override
    public void setMemes(String value) {
        realm.checkIfValid();
        row.setString(INDEX_MEMES, (String) value);
    }

    /**
     * A table is built only when none exists. An existing table is returned untouched, without
     * checking its columns; validateTable does that checking.
     */
    public static Table initTable(ImplicitTransaction transaction) {
        if (!transaction.hasTable("class_Digest")) {
            Table table = transaction.getTable("class_Digest");
            table.addColumn(ColumnType.STRING, "publishedDate");
            table.addColumn(ColumnType.DATE, "added");
            table.addColumn(ColumnType.STRING, "memes");
            // validateTable later requires both this search index and the primary key on
            // "publishedDate", so neither step can be dropped here.
            table.addSearchIndex(table.getColumnIndex("publishedDate"));
            table.setPrimaryKey("publishedDate");
            return table;
        }
        return transaction.getTable("class_Digest");
    }

    public static void validateTable(ImplicitTransaction transaction) {
        if (!transaction.hasTable("class_Digest")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "The Digest class is missing from the schema for this Realm.");
        }
        Table table = transaction.getTable("class_Digest");
        // The count must be exactly 3, so an extra column fails validation just as a missing one
        // does.
        if (table.getColumnCount() != 3) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field count does not match - expected 3 but was " + table.getColumnCount());
        }
        Map<String, ColumnType> columnTypes = new HashMap<String, ColumnType>();
        // Builds a map from column name to type over columns 0 to 2; the count check above
        // guarantees those columns exist.
        for (long i = 0; i < 3; i++) {
            columnTypes.put(table.getColumnName(i), table.getColumnType(i));
        }

        // Rebuilt on every validation and keyed in FIELD_NAMES order. An index of -1 means the
        // named column was not found.
        columnIndices = new HashMap<String, Long>();
        for (String fieldName : getFieldNames()) {
            long index = table.getColumnIndex(fieldName);
            if (index == -1) {
                throw new RealmMigrationNeededException(transaction.getPath(), "Field '" + fieldName + "' not found for type Digest");
            }
            columnIndices.put(fieldName, index);
        }
        // The static indices are set before the type checks below, so they are already assigned
        // even if a later check throws.
        INDEX_PUBLISHEDDATE = table.getColumnIndex("publishedDate");
        INDEX_ADDED = table.getColumnIndex("added");
        INDEX_MEMES = table.getColumnIndex("memes");

        if (!columnTypes.containsKey("publishedDate")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'publishedDate'");
        }
        if (columnTypes.get("publishedDate") != ColumnType.STRING) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'String' for field 'publishedDate'");
        }
        // The table's primary key column must be the "publishedDate" column itself, not just any
        // key.
        if (table.getPrimaryKey() != table.getColumnIndex("publishedDate")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Primary key not defined for field 'publishedDate'");
        }
        if (!table.hasSearchIndex(table.getColumnIndex("publishedDate"))) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Index not defined for field 'publishedDate'");
        }
        if (!columnTypes.containsKey("added")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'added'");
        }
        if (columnTypes.get("added") != ColumnType.DATE) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'Date' for field 'added'");
        }
        if (!columnTypes.containsKey("memes")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'memes'");
        }
        if (columnTypes.get("memes") != ColumnType.STRING) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'String' for field 'memes'");
        }
    }

    public static String getTableName() {
        return "class_Digest";
    }

    public static List<String> getFieldNames() {
        return FIELD_NAMES;
    }

    public static Map<String,Long> getColumnIndices() {
        return columnIndices;
    }

    /**
     * With update true, looks up an existing row by the JSON's publishedDate and binds a new proxy
     * to it. If there is no key or no match, it creates a fresh object instead.
     */
    @SuppressWarnings("cast")
    public static Digest createOrUpdateUsingJsonObject(Realm realm, JSONObject json, boolean update)
            throws JSONException {
        Digest obj = null;
        if (update) {
            Table table = realm.getTable(Digest.class);
            long pkColumnIndex = table.getPrimaryKey();
            // org.json's isNull is true for a missing key as well as an explicit null, so either
            // case skips the lookup and creates a new object.
            if (!json.isNull("publishedDate")) {
                long rowIndex = table.findFirstString(pkColumnIndex, json.getString("publishedDate"));
                if (rowIndex != -1) {
                    obj = new DigestRealmProxy();
                    obj.realm = realm;
                    obj.row = table.getUncheckedRow(rowIndex);
                }
            }
        }
        if (obj == null) {
            obj = realm.createObject(Digest.class);
        }
        // Only keys present in the JSON are written. An explicit null is stored as an empty
        // string, and a missing key leaves the current value as it is.
        if (json.has("publishedDate")) {
            if (json.isNull("publishedDate")) {
                obj.setPublishedDate("");
            } else {
                obj.setPublishedDate((String) json.getString("publishedDate"));
            }
        }
        // A missing or null "added" leaves the date unchanged. A string is parsed by
        // JsonUtils.stringToDate; any other value is read as epoch milliseconds, so 1000 becomes
        // new Date(1000).
        if (!json.isNull("added")) {
            Object timestamp = json.get("added");
            if (timestamp instanceof String) {
                obj.setAdded(JsonUtils.stringToDate((String) timestamp));
            } else {
                obj.setAdded(new Date(json.getLong("added")));
            }
        }
        if (json.has("memes")) {
            if (json.isNull("memes")) {
                obj.setMemes("");
            } else {
                obj.setMemes((String) json.getString("memes"));
            }
        }
        return obj;
    }

    /**
     * Always creates a new object and never looks up an existing row by primary key. Fields are
     * applied in the order they appear in the stream.
     */
    public static Digest createUsingJsonStream(Realm realm, JsonReader reader)
            throws IOException {
        Digest obj = realm.createObject(Digest.class);
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("publishedDate")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    obj.setPublishedDate("");
                } else {
                    obj.setPublishedDate((String) reader.nextString());
                }
            } else if (name.equals("added")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                } else if (reader.peek() == JsonToken.NUMBER) {
                    long timestamp = reader.nextLong();
                    // Negative numbers are ignored, so a timestamp of -1 leaves "added" unset,
                    // while 0 is stored as the epoch.
                    if (timestamp > -1) {
                        obj.setAdded(new Date(timestamp));
                    }
                } else {
                    obj.setAdded(JsonUtils.stringToDate(reader.nextString()));
                }
            } else if (name.equals("memes")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    obj.setMemes("");
                } else {
                    obj.setMemes((String) reader.nextString());
                }
            } else {
                // Unknown names are skipped so the reader stays aligned on the next name.
                reader.skipValue();
            }
        }
        reader.endObject();
        return obj;
    }

    /**
     * Returns the object itself when it already belongs to a realm with the same path. Otherwise
     * it either updates the row whose publishedDate matches or copies the object into a new row.
     */
    public static Digest copyOrUpdate(Realm realm, Digest object, boolean update, Map<RealmObject,RealmObjectProxy> cache) {
        if (object.realm != null && object.realm.getPath().equals(realm.getPath())) {
            return object;
        }
        Digest realmObject = null;
        boolean canUpdate = update;
        if (canUpdate) {
            Table table = realm.getTable(Digest.class);
            long pkColumnIndex = table.getPrimaryKey();
            // A null key is rejected only on the update path; copy passes the key straight to
            // createObject.
            if (object.getPublishedDate() == null) {
                throw new IllegalArgumentException("Primary key value must not be null.");
            }
            long rowIndex = table.findFirstString(pkColumnIndex, object.getPublishedDate());
            if (rowIndex != -1) {
                realmObject = new DigestRealmProxy();
                realmObject.realm = realm;
                realmObject.row = table.getUncheckedRow(rowIndex);
                // Records the mapping from source object to its managed proxy before any fields
                // are updated.
                cache.put(object, (RealmObjectProxy) realmObject);
            } else {
                // With no matching row, the object falls through to copy, which still receives the
                // caller's original update flag.
                canUpdate = false;
            }
        }
        if (canUpdate) {
            return update(realm, realmObject, object, cache);
        }
        else {
            return copy(realm, object, update, cache);
        }
    }

    public static Digest copy(Realm realm, Digest newObject, boolean update, Map<RealmObject,RealmObjectProxy> cache) {
        // The row is created with its primary key value, then each field is written. Null strings
        // become "" and a null date becomes new Date(0L), the epoch.
        Digest realmObject = realm.createObject(Digest.class, ((Digest) newObject).getPublishedDate());
        cache.put(newObject, (RealmObjectProxy) realmObject);
        realmObject.setPublishedDate(((Digest) newObject).getPublishedDate() != null ? ((Digest) newObject).getPublishedDate() : "");
        realmObject.setAdded(((Digest) newObject).getAdded() != null ? ((Digest) newObject).getAdded() : new Date(0L));
        realmObject.setMemes(((Digest) newObject).getMemes() != null ? ((Digest) newObject).getMemes() : "");
        return realmObject;
    }

    /**
     * Only "added" and "memes" are rewritten. publishedDate already equals the key that located
     * this row, and null values get the same defaults that copy uses.
     */
    static Digest update(Realm realm, Digest realmObject, Digest newObject, Map<RealmObject, RealmObjectProxy> cache) {
        realmObject.setAdded(((Digest) newObject).getAdded() != null ? ((Digest) newObject).getAdded() : new Date(0L));
        realmObject.setMemes(((Digest) newObject).getMemes() != null ? ((Digest) newObject).getMemes() : "");
        return realmObject;
    }

    @Override
    public String toString() {
        // An invalid object prints a fixed marker rather than reading its fields.
        if (!isValid()) {return "Invalid object";}
        return "Digest = ["
                + "{publishedDate:" + getPublishedDate()
                + "}"
                + ",{added:" + getAdded()
                + "}"
                + ",{memes:" + getMemes()
                + "}"
                + "]";
    }

    /**
     * Combines realm path, table name and row index using the usual 17/31 scheme. The long index
     * is folded into an int by XOR of its high and low halves, so index 5 contributes 5.
     */
    @Override
    public int hashCode() {
        String realmName = realm.getPath();
        String tableName = row.getTable().getName();
        long rowIndex = row.getIndex();

        int result = 17;
        result = 31 * result + ((realmName != null) ? realmName.hashCode() : 0);
        result = 31 * result + ((tableName != null) ? tableName.hashCode() : 0);
        result = 31 * result + (int) (rowIndex ^ (rowIndex >>> 32));
        return result;
    }

    /**
     * Two proxies are equal only when they share a realm path, table name and row index. Field
     * contents are never compared.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DigestRealmProxy aDigest = (DigestRealmProxy)o;

        String path = realm.getPath();
        String otherPath = aDigest.realm.getPath();
        if (path != null ? !path.equals(otherPath) : otherPath != null) return false;

        String tableName = row.getTable().getName();
        String otherTableName = aDigest.row.getTable().getName();
        if (tableName != null ? !tableName.equals(otherTableName) : otherTableName != null) return false;

        if (row.getIndex() != aDigest.row.getIndex()) return false;

        return true;
    }

    /**
     * Field order matches the column order used in initTable; the list is unmodifiable, so callers
     * of getFieldNames cannot alter it.
     */
    private static final List<String> FIELD_NAMES;
    static {
        List<String> fieldNames = new ArrayList<String>();
        fieldNames.add("publishedDate");
        fieldNames.add("added");
        fieldNames.add("memes");
        FIELD_NAMES = Collections.unmodifiableList(fieldNames);
    }

    /**
     * Stays null until validateTable first runs, so getColumnIndices returns null before
     * validation.
     */
    private static Map<String, Long> columnIndices;
}
