package com.vivo.push.restructure.request.jsonarray;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public final class JsonArrayCodec {
    private JSONArray array;
    private int size;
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
            JSONArray jSONArray = this.array;
            int i = this.position;
            this.position = i + 1;
            return jSONArray.getInt(i);
        }
        return 0;
    }

    public final void writeInt(int i) {
        this.array.put(i);
    }

    public final long readLong() throws JSONException {
        if (this.position < this.size) {
            JSONArray jSONArray = this.array;
            int i = this.position;
            this.position = i + 1;
            return jSONArray.getLong(i);
        }
        return 0L;
    }

    public final void writeLong(long j) {
        this.array.put(j);
    }

    public final String readString() throws JSONException {
        String str = null;
        if (this.position < this.size) {
            JSONArray jSONArray = this.array;
            int i = this.position;
            this.position = i + 1;
            str = jSONArray.getString(i);
        }
        return str;
    }

    public final void writeString(String str) {
        this.array.put(str);
    }

    public final boolean readBoolean() throws JSONException {
        if (this.position < this.size) {
            JSONArray jSONArray = this.array;
            int i = this.position;
            this.position = i + 1;
            return jSONArray.getBoolean(i);
        }
        return false;
    }

    public final void writeBoolean(boolean z) {
        this.array.put(z);
    }

    /**
     * 读取List
     */
    public final <T extends JsonItem> void readList(JsonItem.JsonItemFactory<T> jsonItemFactory, List<T> list) throws JSONException {
        if (this.position >= this.size || this.array.isNull(this.position)) {
            this.position++;
            return;
        }
        int i = this.array.getInt(this.position++);
        for (int i2 = 0; i2 < i; i2++) {
            T t = this.position < this.size ? jsonItemFactory.create(this.array.getString(this.position++)) : null;
            list.add(t);
        }
    }

    public final <T extends JsonItem> void writeList(List<T> list) {
        if (list != null) {
            this.array.put(list.size());
            for (JsonItem jsonItem : list) {
                this.array.put(jsonItem.toJson());
            }
            return;
        }
        this.array.put((Object) null);
    }

    public final String toJsonString() {
        JSONArray jSONArray = this.array;
        return jSONArray != null ? jSONArray.toString() : "";
    }
}
