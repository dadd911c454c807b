/*
 * Gson TypeToken subclass capturing List of StoredRecord, so deserialization keeps the element
 * type despite erasure.
 */
package io.tormera.sdk;

import com.google.gson.reflect.TypeToken;

import java.util.List;

public final class StoredRecordListTypeToken extends TypeToken<List<? extends StoredRecord>> {
    public StoredRecordListTypeToken() {
    }
}
