/*
 * Immutable value holding a segment's minutes, distance in km and line name, with equality,
 * hashing and toString all built from those three fields.
 */
package app.capture;

import kotlin.jvm.internal.Intrinsics;

public final class RouteSegment {
    public final int minutes;
    public final double km;
    public final String line;

    public RouteSegment(int min, double km, String line) {
        this.minutes = min;
        this.km = km;
        this.line = line;
    }

    public final boolean equals(Object object) {
        if (this == object) return true;
        if (!(object instanceof RouteSegment)) return false;
        RouteSegment other = (RouteSegment) object;
        if (this.minutes != other.minutes) return false;
        // Double.compare treats NaN as equal to itself and 0.0 as different from -0.0, which keeps
        // equality consistent with Double.hashCode.
        if (Double.compare(this.km, other.km) != 0) return false;
        if (!Intrinsics.areEqual(this.line, other.line)) return false;
        return true;
    }

    public final int hashCode() {
        // Combines the fields as (minutes·31 + hash(km))·31 + hash(line).
        return this.line.hashCode() + (((Double.hashCode(this.km) + (Integer.hashCode(this.minutes) * 31)) * 31));
    }

    public final String toString() {
        return "Segment(min=" + this.minutes + ", km=" + this.km + ", line=" + this.line + ")";
    }
}
