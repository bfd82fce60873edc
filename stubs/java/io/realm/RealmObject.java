// Stand-in for the Realm database's RealmObject (io.realm): base class of stored model classes.
package io.realm;

/** Marks a model class; the in-memory Realm stand-in keeps its fields by reflection. */
public abstract class RealmObject {
}
