package com.galvitor.db.rowcol;

import java.nio.charset.StandardCharsets;

import org.ojai.Document;

/**
 * Stand-in for an outside library's document codec: the member the client calls. It writes the
 * document's JSON text in UTF-8, the plainest form that can be read back.
 */
public final class RowcolCodec {
    private RowcolCodec() {
    }

    public static byte[] encode(Document doc) {
        return doc.asJsonString().getBytes(StandardCharsets.UTF_8);
    }
}
