package io.realm;

/**
 * Stand-in for Realm's RealmObject: the base class of the objects kept in a {@link Realm}.
 */
public abstract class RealmObject {
}
