package com.galvitor.client.db;

import com.stumbleupon.async.Deferred;

import org.ojai.Document;

/**
 * Provide ability to read/write to a MapR-DB table. All implementations must be thread safe.
 * The toughly thread safety refer to all of the non-modifying administrative operations, and all operations on
 * individual rows.
 */
public interface Table {

    /**
     * Asynchronously inserts/replaces the document. If the row exists its value will be replaced with the using
     * doc. The document must have an _id field which can be String, long or binary key.
     *
     * @param doc the document to insert/replace
     * @return a trivial deferred object.
     */
    Deferred<? extends Object> insertOrReplaceAsync(Document doc) throws Exception;
}
