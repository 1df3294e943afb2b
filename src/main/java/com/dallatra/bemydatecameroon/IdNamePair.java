/*
 * Holds an id with a display name as a value. Equality and the hash both use the two fields, and
 * toString gives only the name.
 */
package com.dallatra.bemydatecameroon;

import java.util.Objects;

public class IdNamePair {
    private String id;
    private String name;

    public IdNamePair(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof IdNamePair) {
            IdNamePair obj2 = (IdNamePair)obj;
            // The id may be null on either side through Objects.equals, but the other pair's name
            // must be non-null or equals throws.
            if (obj2.getName().equals(name) && Objects.equals(obj2.getId(), id)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name);
    }

    @Override
    public String toString() {
        return name;
    }
}
