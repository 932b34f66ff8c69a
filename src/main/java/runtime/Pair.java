/*
 * Immutable, serializable two-value holder compared by value. equals checks both components with
 * null-aware equality, and hashCode is 31 * hash(first) + hash(second), with null counting as 0.
 * component1 and component2 mirror the getters for destructuring.
 */
package runtime;

import java.io.Serializable;

import kotlin.jvm.internal.Intrinsics;

public final class Pair<A, B> implements Serializable {
    private final A first;
    private final B second;

    public Pair(A obj, B obj2) {
        this.first = obj;
        this.second = obj2;
    }

    public final A getFirst() {
        return this.first;
    }

    public final B getSecond() {
        return this.second;
    }

    public final A component1() {
        return this.first;
    }

    public final B component2() {
        return this.second;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Pair)) {
            return false;
        }
        // The raw cast lets any Pair match, whatever its type arguments, as long as the components
        // are equal.
        Pair pair = (Pair) obj;
        if (!Intrinsics.areEqual(this.first, pair.first) || !Intrinsics.areEqual(this.second, pair.second)) {
            return false;
        }
        return true;
    }

    public int hashCode() {
        A obj = this.first;
        int i = 0;
        // For example, a first with hash 2 and a null second give 2 * 31 + 0 = 62.
        int hashCode = (obj == null ? 0 : obj.hashCode()) * 31;
        B obj2 = this.second;
        if (obj2 != null) {
            i = obj2.hashCode();
        }
        return hashCode + i;
    }

    public String toString() {
        return "(" + this.first + ", " + this.second + ")";
    }
}
