/*
 * Checks that a WmMessage survives encoding to bytes and back with IDataBinCoder, as it would over
 * a connection, and that a correlated reply carries an error document. The wire helper does the
 * round trip, so every assertion looks at the decoded copy, not the original message.
 */
package com.wm.driver.comm.b2b;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.wm.data.IDataUtil;
import com.wm.util.Values;
import com.wm.util.coder.IDataBinCoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Properties;

import org.junit.Test;

public class WmMessageTest {

    /**
     * Encodes the message's IData to bytes, then decodes them and builds a new message from the
     * result.
     */
    private static WmMessage wire(WmMessage msg) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new IDataBinCoder().encode(out, msg.getIData());
        return WmMessage.createMessage(new IDataBinCoder().decode(new ByteArrayInputStream(out.toByteArray())));
    }

    /** Id, command, data, type and properties cross the wire; a reply keeps the id and carries the error document. */
    @Test
    public void envelopeRoundTrip() throws Exception {
        Properties props = new Properties();
        props.put("mode", "fast");
        // The message is built with id "id-1", command demo:add, a null argument, data num1=4,
        // type 3 and the properties.
        WmMessage msg = wire(WmMessage.createMessage("id-1", "demo:add", null, new Values(new Object[][] { { "num1", "4" } }), 3, props));
        assertFalse(WmMessage.checkForError(msg));
        assertEquals("demo:add", msg.getCommand());
        assertEquals("4", IDataUtil.getString(msg.getData().getCursor(), "num1"));
        assertEquals("fast", msg.props.get("mode"));
        assertEquals(3, msg.type);

        // The correlated reply takes its uuid from msg, which is why "id-1" comes back after the
        // round trip.
        WmMessage reply = WmMessage.createCorelatedMessage(msg, null);
        reply.setError(new WmCommException("bad input", new Values(new Object[][] { { "$error", "bad input" } })));
        reply = wire(reply);
        assertEquals("id-1", reply.uuid);
        // Right after decoding getError is still null; checkForError returns true and from then on
        // getError holds the exception rebuilt from the "$error" document.
        assertNull(reply.getError());
        assertTrue(WmMessage.checkForError(reply));
        assertEquals("bad input", reply.getError().getMessage());
        assertEquals("bad input", IDataUtil.getString(((WmCommException) reply.getError()).getEncodedError().getCursor(), "$error"));
    }
}
