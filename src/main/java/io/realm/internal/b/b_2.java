/*
 * Restricts a delegate n schema to a chosen subset of its model classes: each per-class call first
 * checks the class against the allowed set through e and then forwards unchanged to the delegate.
 * The allowed set is fixed at construction as the intersection of the requested classes with the
 * delegate's own classes.
 */
package io.realm.internal.b;

import io.realm.ab;
import io.realm.internal.OsObjectSchemaInfo;
import io.realm.internal.OsSchemaInfo;
import io.realm.internal.Util;
import io.realm.internal.c_2;
import io.realm.internal.m;
import io.realm.internal.n;
import io.realm.internal.o;
import io.realm.l;
import io.realm.v;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A schema whose classes are a sub-selection of another schema.
 */
public class b_2 extends n {

    private final Set<Class<? extends ab>> b;
    private final n a;

    public b_2(n delegate, Collection<Class<? extends ab>> allowedClasses) {
        this.a = delegate;
        Set<Class<? extends ab>> buffer = new HashSet<Class<? extends ab>>();
        // With a null delegate the requested classes are never read and the allowed set stays
        // empty, so every per-class call throws.
        if (delegate != null) {
            Set<Class<? extends ab>> delegateClasses = delegate.b();
            for (Class<? extends ab> clazz : allowedClasses) {
                // Requested classes the delegate does not know are dropped silently rather than
                // rejected.
                if (delegateClasses.contains(clazz)) {
                    buffer.add(clazz);
                }
            }
        }
        this.b = Collections.unmodifiableSet(buffer);
    }

    @Override
    public Map<Class<? extends ab>, OsObjectSchemaInfo> a() {
        Map<Class<? extends ab>, OsObjectSchemaInfo> buffer = new HashMap<Class<? extends ab>, OsObjectSchemaInfo>();
        Map<Class<? extends ab>, OsObjectSchemaInfo> sourceMap = a.a();

        //only get those that are allowed
        for (Map.Entry<Class<? extends ab>, OsObjectSchemaInfo> entry : sourceMap.entrySet()) {
            // Filters the delegate's full map down to the allowed classes, building a fresh map on
            // each call.
            if (b.contains(entry.getKey())) {
                buffer.put(entry.getKey(), entry.getValue());
            }
        }

        return buffer;
    }

    @Override
    public c_2 a(Class<? extends ab> clazz, OsSchemaInfo schemaInfo) {
        // The check throws IllegalArgumentException before the delegate is reached, so a
        // disallowed class never touches delegate state.
        e(clazz);
        return a.a(clazz, schemaInfo);
    }

    @Override
    protected String a(Class<? extends ab> clazz) {
        e(clazz);
        return a.b(clazz);
    }

    @Override
    public <E extends ab> E a(Class<E> clazz, Object baseRealm, o row,
                                c_2 columnInfo, boolean acceptDefaultValue, List<String> excludeFields) {
        e(clazz);
        return a.a(clazz, baseRealm, row, columnInfo, acceptDefaultValue, excludeFields);
    }

    @Override
    public Set<Class<? extends ab>> b() {
        return b;
    }

    @Override
    public <E extends ab> E a(v realm, E object, boolean update, Map<ab, m> cache, Set<l> flags) {
        e(Util.a(object.getClass()));
        return a.a(realm, object, update, cache, flags);
    }

    @Override
    public boolean c() {
        if (a == null) {
            // With no delegate there is nothing to ask, so the answer defaults to true.
            return true;
        } else {
            return a.c();
        }
    }

    private void e(Class<? extends ab> clazz) {
        if (!b.contains(clazz)) {
            throw new IllegalArgumentException(clazz.getSimpleName() + " is not part of the schema for this Realm");
        }
    }
}
