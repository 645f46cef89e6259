/*
 * Writes values into a JSON array in order and reads them back in the same order, using a cursor
 * that moves one slot per read. A read past the end does not throw: it returns 0, 0L, false or
 * null, and a list read adds nothing. A list takes one slot for its count and then one slot per
 * item, or a single null slot when the list itself is null. Reads and writes share one array, but
 * only the string constructor sets the read bound.
 */
package com.vivo.push.restructure.request.jsonarray;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public final class JsonArrayCodec {
    private JSONArray array;
    /**
     * Read bound, set only by the string constructor; a codec built empty keeps 0 here, so its
     * reads always return defaults even after writes.
     */
    private int size;
    /**
     * Index of the next slot to read; each read method advances it by exactly one slot, except
     * readList, which also consumes item slots.
     */
    private int position = 0;

    public JsonArrayCodec() {
        this.array = new JSONArray();
    }

    public JsonArrayCodec(String jsonString) throws JSONException {
        this.array = new JSONArray(jsonString);
        this.position = 0;
        this.size = this.array.length();
    }

    /**
     * 读取Int
     */
    public final int readInt() throws JSONException {
        if (this.position < this.size) {
            return this.array.getInt(this.position++);
        }
        return 0;
    }

    public final void writeInt(int value) {
        this.array.put(value);
    }

    public final long readLong() throws JSONException {
        if (this.position < this.size) {
            return this.array.getLong(this.position++);
        }
        return 0L;
    }

    public final void writeLong(long value) {
        this.array.put(value);
    }

    public final String readString() throws JSONException {
        if (this.position < this.size) {
            return this.array.getString(this.position++);
        }
        return null;
    }

    public final void writeString(String value) {
        this.array.put(value);
    }

    public final boolean readBoolean() throws JSONException {
        if (this.position < this.size) {
            return this.array.getBoolean(this.position++);
        }
        return false;
    }

    public final void writeBoolean(boolean value) {
        this.array.put(value);
    }

    /**
     * 读取List
     */
    public final <T extends JsonItem> void readList(JsonItem.JsonItemFactory<T> jsonItemFactory, List<T> list) throws JSONException {
        // A missing or null count slot is still consumed, so later reads stay aligned with the
        // writeList null case.
        if (this.position >= this.size || this.array.isNull(this.position)) {
            this.position++;
            return;
        }
        // With [2, "a", "b"], the count is 2 and the factory gets "a" then "b"; with [3, "a"], the
        // list gets the item for "a" plus two nulls.
        int count = this.array.getInt(this.position++);
        for (int i = 0; i < count; i++) {
            T item = this.position < this.size ? jsonItemFactory.create(this.array.getString(this.position++)) : null;
            list.add(item);
        }
    }

    public final <T extends JsonItem> void writeList(List<T> list) {
        if (list != null) {
            // Count is written first so readList knows how many following slots belong to this
            // list.
            this.array.put(list.size());
            for (JsonItem jsonItem : list) {
                this.array.put(jsonItem.toJson());
            }
            return;
        }
        this.array.put(null);
    }

    public final String toJsonString() {
        return this.array != null ? this.array.toString() : "";
    }
}
