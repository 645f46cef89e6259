/*
 * Element type held in JsonArrayCodec lists: toJson writes it, and JsonItemFactory.create rebuilds
 * it from that string.
 */
package com.vivo.push.restructure.request.jsonarray;

import org.json.JSONException;

public interface JsonItem {
    /**
     * 写入JsonArrayCodec的字符串
     */
    String toJson();

    public static interface JsonItemFactory<T extends JsonItem> {
        T create(String json) throws JSONException;
    }
}
