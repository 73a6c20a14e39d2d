/*
 * Records an object the SDK follows: a weak reference to it, whether it is tracked, a start time,
 * a name, an optional host name and a ClassKey of its class. The ClassKey is built once in the
 * constructor, so class information stays available after the target is collected, when getTarget
 * returns null. Equality and hashing use the name alone.
 */
package com.normezo.sdk;

import java.lang.ref.WeakReference;

final class TrackedObject<T>
{
    /**
     * Weak, so holding this record does not keep the target alive.
     */
    private WeakReference<T> target;
    private boolean tracked;
    private long startTime;
    private String name;
    private String hostName;
    private ClassKey info;

    TrackedObject(final T target, final boolean isTracked, final long startTime, final String name) {
        this(target, isTracked, startTime, name, null);
    }

    TrackedObject(final T target,
                  final boolean isTracked,
                  final long startTime,
                  final String name,
                  final String hostName) {
        this.target = new WeakReference<>(target);
        this.tracked = isTracked;
        this.startTime = startTime;
        this.name = name;
        this.hostName = hostName;
        // target must be non-null here, since getClass is called on it.
        this.info = new ClassKey(target.getClass());
    }

    T getTarget() {
        return (null == target) ? null : target.get();
    }

    boolean isTracked() {
        return tracked;
    }

    long getStartTime() {
        return startTime;
    }

    public String getName() {
        return name;
    }

    public ClassKey getInfo() {
        return info;
    }


    @Override
    public boolean equals(final Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;

        TrackedObject other = (TrackedObject) obj;
        // Two records with null names are equal; the target, flag and times are never compared.
        if (name == null) {
            if (other.name != null) return false;
        } else if (!name.equals(other.name)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        return 31 + ((name == null)? 0 : name.hashCode());
    }

    @Override
    public String toString() {
        return getName();
    }
}
