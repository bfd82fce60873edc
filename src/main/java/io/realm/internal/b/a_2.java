/*
 * Merges several n schemas into one by mapping each model class to the schema that declared it,
 * then forwarding every per-class call to that schema through e. The constructor builds the class
 * map and an internal-name index together, and rejects two different classes that share an
 * internal name. Whole-schema queries either merge the results of all delegates (a) or require
 * every delegate to agree (c).
 */
package io.realm.internal.b;

import io.realm.ab;
import io.realm.exceptions.RealmException;
import io.realm.internal.OsObjectSchemaInfo;
import io.realm.internal.OsSchemaInfo;
import io.realm.internal.Util;
import io.realm.internal.c_2;
import io.realm.internal.m;
import io.realm.internal.n;
import io.realm.internal.o;
import io.realm.l;
import io.realm.v;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A schema that combines all the sub-schemas it is given.
 */
public class a_2 extends n {

    /**
     * Unmodifiable after construction; when one class appears in several schemas, the last schema
     * given wins because put overwrites the earlier entry.
     */
    private final Map<Class<? extends ab>, n> a;
    /**
     * Index from internal class name to class, used only during construction to detect name
     * clashes across schemas.
     */
    private final Map<String, Class<? extends ab>> b = new HashMap<String, Class<? extends ab>>();

    public a_2(n... schemas) {
        Map<Class<? extends ab>, n> buffer = new HashMap<Class<? extends ab>, n>();
        // A null array leaves both maps empty, so every lookup through e then throws.
        if (schemas != null) {
            //loop through the schemas and for each, get its set of saved classes and put them in a map of class->schema.
            //while doing that verify that the internal names of the classes are unique
            for (n delegateSchema : schemas) {
                for (Class<? extends ab> clazz : delegateSchema.b()) {
                    String internalClassName = delegateSchema.b(clazz);
                    Class<? extends ab> conflictingClazz = b.get(internalClassName);
                    // The same class reached from two schemas is allowed; only a different class
                    // under the same name throws. For example, classes A and B both named "Item"
                    // fail, but A listed twice passes.
                    if (conflictingClazz != null && !conflictingClazz.equals(clazz)) {
                        throw new IllegalStateException(String.format("It is not allowed for two different model classes to share the same internal name in Realm. " +
                                        "The classes %s and %s are being included from the modules '%s' and '%s' and they share the same internal name '%s'.",
                                conflictingClazz, clazz, buffer.get(conflictingClazz), delegateSchema, internalClassName));
                    }

                    buffer.put(clazz, delegateSchema);
                    b.put(internalClassName, clazz);
                }
            }
        }
        this.a = Collections.unmodifiableMap(buffer);
    }

    @Override
    public Map<Class<? extends ab>, OsObjectSchemaInfo> a() {
        Map<Class<? extends ab>, OsObjectSchemaInfo> buffer = new HashMap<Class<? extends ab>, OsObjectSchemaInfo>();
        for (n schema : a.values()) {
            // Each delegate contributes its whole map into a fresh mutable map, so callers may
            // change the result without affecting this schema.
            buffer.putAll(schema.a());
        }
        return buffer;
    }

    @Override
    public c_2 a(Class<? extends ab> clazz, OsSchemaInfo schemaInfo) {
        return e(clazz).a(clazz, schemaInfo);
    }

    @Override
    protected String a(Class<? extends ab> clazz) {
        return e(clazz).b(clazz);
    }

    @Override
    public <E extends ab> E a(Class<E> clazz, Object baseRealm, o row,
                                c_2 columnInfo, boolean acceptDefaultValue, List<String> excludeFields) {
        return e(clazz).a(clazz, baseRealm, row, columnInfo, acceptDefaultValue, excludeFields);
    }

    @Override
    public Set<Class<? extends ab>> b() {
        return a.keySet();
    }

    @Override
    public <E extends ab> E a(v realm, E object, boolean update, Map<ab, m> cache, Set<l> flags) {
        // The lookup key is the class Util.a returns for the object's runtime class, not
        // getClass() itself.
        return e(Util.a(object.getClass())).a(realm, object, update, cache, flags);
    }

    @Override
    public boolean c() {
        // True only if every delegate returns true; with no delegates the loop is skipped and the
        // result is true.
        for (Map.Entry<Class<? extends ab>, n> entry : a.entrySet()) {
            if (!entry.getValue().c()) {
                return false;
            }
        }
        return true;
    }

    private n e(Class<? extends ab> clazz) {
        // An unknown class throws RealmException rather than returning null, so every forwarding
        // method fails fast for a class no delegate declared.
        n classSchema = a.get(clazz);
        if (classSchema == null) {
            throw new RealmException(clazz.getSimpleName() + " is not part of the schema for this Realm");
        } else {
            return classSchema;
        }
    }
}
