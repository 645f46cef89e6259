/*
 * Checks that JsonArrayCodec packs ints, longs, strings, booleans and lists of JsonItem into one
 * JSON array, and that a second codec built from that text reads them back in the same order.
 * Reading is positional, so each read must mirror its write. The second test also pins what reads
 * return once the array is used up.
 */
package com.vivo.push.restructure.request.jsonarray;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonArrayCodecTest {
    /**
     * A minimal JsonItem whose JSON form is its bare name; readList builds instances through the
     * String constructor, so the name written out is the name read back.
     */
    static final class Tag implements JsonItem {
        final String name;

        Tag(String name) {
            this.name = name;
        }

        @Override
        public String toJson() {
            return name;
        }
    }

    @Test
    public void readsBackWhatWasWrittenInOrder() throws Exception {
        JsonArrayCodec writer = new JsonArrayCodec();
        writer.writeInt(7);
        writer.writeLong(1L << 40);
        writer.writeString("vivo");
        writer.writeBoolean(true);
        writer.writeList(Arrays.asList(new Tag("a"), new Tag("b")));
        writer.writeInt(9);
        // A list is written as its size and then its elements, so the two tags appear as
        // 2,"a","b", and the later int 9 lands after them.
        assertEquals("[7,1099511627776,\"vivo\",true,2,\"a\",\"b\",9]", writer.toJsonString());

        JsonArrayCodec reader = new JsonArrayCodec(writer.toJsonString());
        assertEquals(7, reader.readInt());
        assertEquals(1L << 40, reader.readLong());
        assertEquals("vivo", reader.readString());
        assertTrue(reader.readBoolean());
        List<Tag> tags = new ArrayList<>();
        // readList reads the count 2 and then passes the next two values to Tag::new, which leaves
        // the cursor on 9.
        reader.readList(Tag::new, tags);
        assertEquals(2, tags.size());
        assertEquals("b", tags.get(1).name);
        assertEquals(9, reader.readInt());
    }

    @Test
    public void nullListAndReadsPastTheEnd() throws Exception {
        JsonArrayCodec writer = new JsonArrayCodec();
        // A null list yields no items on the read side, and the string written after it is still
        // the next value read.
        writer.writeList(null);
        writer.writeString("next");

        JsonArrayCodec reader = new JsonArrayCodec(writer.toJsonString());
        List<Tag> tags = new ArrayList<>();
        reader.readList(Tag::new, tags);
        assertTrue(tags.isEmpty());
        assertEquals("next", reader.readString());
        // Past the end, each read gives its type's default (0, 0L, null and false), and readList
        // adds nothing.
        assertEquals(0, reader.readInt());
        assertEquals(0L, reader.readLong());
        assertNull(reader.readString());
        assertFalse(reader.readBoolean());
        reader.readList(Tag::new, tags);
        assertTrue(tags.isEmpty());
    }
}
