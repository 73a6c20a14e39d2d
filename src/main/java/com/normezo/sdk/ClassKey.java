/*
 * Wraps a class name so it works as a map or set key: equals and hashCode go by the name only, and
 * every accessor returns that same name.
 */
package com.normezo.sdk;

/**
 * Names a screen by the class of its activity or fragment. The name stays readable after the
 * instance is gone and is what the rules match and the records store.
 */
final class ClassKey {

    private final String name;

    /**
     * getName gives the binary name, so a nested class appears as Outer$Inner.
     */
    ClassKey(Class<?> type) {
        this(type.getName());
    }

    ClassKey(String name) {
        this.name = name;
    }

    String getName() {
        return name;
    }

    String getClassName() {
        return name;
    }

    String asString() {
        return name;
    }

    @Override
    public boolean equals(Object obj) {
        // String.valueOf turns a null name into "null", so null names compare equal without
        // throwing.
        return obj instanceof ClassKey && String.valueOf(name).equals(String.valueOf(((ClassKey) obj).name));
    }

    @Override
    public int hashCode() {
        return String.valueOf(name).hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
