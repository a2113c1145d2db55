/*
 * Checks that IDataBinCoder turns an IData into bytes and back without change. The round trip
 * keeps nested Values arrays, String arrays holding null and a non-ASCII character, repeated keys
 * and null values, and Coder reads the same document back. It then checks the limits: version 1
 * rejects a string that version 2 accepts, empty input and a null document both decode to null,
 * and bytes written by Coder(4) are refused with an IOException. The private decode helper runs
 * each round trip through an in-memory buffer.
 */
package com.wm.util.coder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.util.Values;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UTFDataFormatException;

import org.junit.Test;

public class IDataBinCoderTest {

    /** Nested documents, arrays, repeated keys and nulls come back equal and with their types. */
    @Test
    public void roundTripKeepsStructureAndTypes() throws IOException {
        Values host = new Values();
        host.put("host", "h:1");
        IData doc = IDataFactory.create();
        IDataCursor c = doc.getCursor();
        // Two entries share the key "k", and the second holds null, so the comparison also covers
        // duplicate keys and null values.
        c.insertAfter("k", "a");
        c.insertAfter("k", null);
        c.insertAfter("n", 7);
        c.insertAfter("hosts", new Values[] { host });
        c.insertAfter("strings", new String[] { "x", null, "\u00e9" });
        c.insertAfter("inner", IDataFactory.create(new Object[][] { { "b", Boolean.TRUE }, { "bytes", new byte[] { 1, 2 } } }));

        IData back = decode(new IDataBinCoder(), doc);
        assertEquals(Values.use(doc), Values.use(back));
        Values v = Values.use(back);
        assertTrue(v.get("hosts") instanceof Values[]);
        assertArrayEquals(new String[] { "x", null, "\u00e9" }, (String[]) v.get("strings"));
        // The inner document was built by IDataFactory, and decoding must keep it a plain IData
        // rather than turning it into Values.
        assertTrue(!(v.get("inner") instanceof Values));

        // The same document goes through Coder too, and must come back equal.
        Coder rpc = new Coder(-1);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        rpc.encode(out, Values.use(doc));
        assertEquals(Values.use(doc), rpc.decode(new ByteArrayInputStream(out.toByteArray())));
    }

    /** Version 1 writes strings of at most 64 KB; version 2 has no such bound. */
    @Test
    public void versionsAndBadInput() throws IOException {
        Values big = new Values();
        // 70000 one-byte 'x' characters make 70000 bytes, more than the 65535 that fit in 64 KB,
        // so only version 2 may accept the string.
        big.put("s", new String(new char[70000]).replace('\0', 'x'));
        assertEquals(big, decode(new IDataBinCoder(2), big));
        try {
            decode(new IDataBinCoder(1), big);
            fail();
        } catch (UTFDataFormatException e) {
        }
        // An empty stream decodes to null instead of throwing.
        assertNull(new IDataBinCoder().decode(new ByteArrayInputStream(new byte[0])));
        assertNull(decode(new IDataBinCoder(), null));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Bytes from Coder(4) are not in IDataBinCoder's format, so decoding them must throw
        // IOException.
        new Coder(4).encode(out, big);
        try {
            new IDataBinCoder().decode(new ByteArrayInputStream(out.toByteArray()));
            fail();
        } catch (IOException e) {
        }
    }

    /**
     * Encodes with the given coder into memory and decodes those same bytes, returning what came
     * back.
     */
    private static IData decode(IDataCoder coder, IData data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        coder.encode(out, data);
        return coder.decode(new ByteArrayInputStream(out.toByteArray()));
    }
}
