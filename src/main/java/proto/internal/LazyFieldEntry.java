/*
 * Adapts a map entry whose value is a LazyField, so callers see plain objects. getValue unwraps
 * the value through the LazyField, returning null when the entry holds none. setValue accepts only
 * a MessageLite and passes it to the field's replaceWith. getLazyField exposes the wrapped field
 * itself.
 */
package proto.internal;

import java.util.Map;

final class LazyFieldEntry<K> implements Map.Entry<K, Object> {
    private Map.Entry<K, LazyField> entry;

    LazyFieldEntry(Map.Entry<K, LazyField> entry) {
        this.entry = entry;
    }

    @Override
    public final K getKey() {
        return this.entry.getKey();
    }

    @Override
    public final Object getValue() {
        return ((LazyField) this.entry.getValue()) == null ?
                null : this.entry.getValue().getValue();
    }

    @Override
    public final Object setValue(Object value) {
        // Any other value type is rejected with IllegalArgumentException, and the entry is left
        // unchanged.
        if ((value instanceof MessageLite)) {
            return this.entry.getValue().replaceWith((MessageLite) value);
        }

        throw new IllegalArgumentException(
                "LazyField now only used for MessageSet, and the value of MessageSet must be an instance of MessageLite");
    }

    public final LazyField getLazyField() {
        return this.entry.getValue();
    }
}
