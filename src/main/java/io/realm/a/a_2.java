/*
 * Keeps three per-thread maps, one each for ah, z and ab objects, each wrapped in an a_3 that a
 * thread creates the first time it reads that ThreadLocal; all instances of the class compare
 * equal to one another.
 */
package io.realm.a;

import io.reactivex.BackpressureStrategy;
import io.realm.ab;
import io.realm.ah;
import io.realm.z;

import java.util.IdentityHashMap;
import java.util.Map;

public class a_2 implements b_2 {

    private static final BackpressureStrategy d = BackpressureStrategy.LATEST;

    private ThreadLocal<a_3<ah>> a = new ThreadLocal<a_3<ah>>() {
        @Override
        protected a_3<ah> initialValue() {
            return a();
        }

        protected a_3<ah> a() {
            return new a_3<>();
        }
    };

    private ThreadLocal<a_3<z>> b = new ThreadLocal<a_3<z>>() {
        @Override
        protected a_3<z> initialValue() {
            return a();
        }

        protected a_3<z> a() {
            return new a_3<>();
        }
    };

    private ThreadLocal<a_3<ab>> c = new ThreadLocal<a_3<ab>>() {
        @Override
        protected a_3<ab> initialValue() {
            return a();
        }

        protected a_3<ab> a() {
            return new a_3<>();
        }
    };

    /**
     * Any two a_2 instances are equal and all share hash 37, which keeps hashCode consistent with
     * equals.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof a_2;
    }

    @Override
    public int hashCode() {
        return 37;
    }

    private static class a_3<K> {

        /**
         * Keys match by reference, so equal but distinct objects keep separate Integer entries.
         */
        private final Map<K,Integer> a = new IdentityHashMap<>();

    }
}
