/*
 * Writes an int, a long, a string, a boolean and a list of Channel items into a JsonArrayCodec and
 * turns it into one JSON string. It then reads the values back from a second codec built from that
 * string, in the same order they were written, and prints them. It ends with three reads after all
 * five values are used up, to show what the codec gives past its end.
 */
package com.vivo.push.restructure.request.jsonarray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * 示例：用 JsonArrayCodec 按顺序写入再读回一条推送消息
 */
@RunWith(RobolectricTestRunner.class)
public class JsonArrayCodecExample {
    /**
     * A list element stored as a JSON object with id and importance. fromJson has the shape of
     * JsonItemFactory.create, so Channel::fromJson can be handed to readList to rebuild each
     * element from the string toJson produced.
     */
    static final class Channel implements JsonItem {
        final String id;
        final int importance;

        Channel(String id, int importance) {
            this.id = id;
            this.importance = importance;
        }

        static Channel fromJson(String json) throws JSONException {
            JSONObject o = new JSONObject(json);
            return new Channel(o.getString("id"), o.getInt("importance"));
        }

        @Override
        public String toJson() {
            try {
                return new JSONObject().put("id", id).put("importance", importance).toString();
            } catch (JSONException e) {
                // If building the object fails, the item is written as "{}", and fromJson could
                // not read it back because org.json's getString throws JSONException when "id" is
                // absent.
                return "{}";
            }
        }
    }

    @Test
    public void roundTrip() throws Exception {
        JsonArrayCodec writer = new JsonArrayCodec();
        writer.writeInt(2001);
        writer.writeLong(1765411200000L);
        writer.writeString("新订单提醒");
        writer.writeBoolean(true);
        writer.writeList(Arrays.asList(new Channel("order", 4), new Channel("system", 2)));
        String json = writer.toJsonString();
        System.out.println("written: " + json);

        JsonArrayCodec reader = new JsonArrayCodec(json);
        System.out.println("int: " + reader.readInt());
        System.out.println("long: " + reader.readLong());
        System.out.println("string: " + reader.readString());
        System.out.println("boolean: " + reader.readBoolean());
        List<Channel> channels = new ArrayList<>();
        // The caller owns the list: readList appends the rebuilt elements to it rather than
        // returning a new one.
        reader.readList(Channel::fromJson, channels);
        for (Channel c : channels) {
            System.out.println("list item: id=" + c.id + ", importance=" + c.importance);
        }
        // All five written values have been read by now, so these three reads show how the codec
        // answers an int, boolean and string request with nothing left.
        System.out.println("past the end: " + reader.readInt() + " / " + reader.readBoolean()
                + " / " + reader.readString());
    }
}
