package com.galvitor.db.impl;

import org.ojai.Document;
import org.ojai.json.Json;

/**
 * Stand-in for an outside library's document factory: the member the client's callers use. It
 * hands on to the OJAI JSON documents.
 */
public final class MapRDBImpl {
    private MapRDBImpl() {
    }

    public static Document newDocument() {
        return Json.newDocument();
    }
}
