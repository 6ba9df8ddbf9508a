/*
 * Request carrying an order note. createRequest stores the text unchanged, with no check for null
 * or blank.
 */
package com.calvotro.common.message;

import com.calvotro.core.CoreBaseRequest;

public class AddNoteRequest extends CoreBaseRequest {

    public String note;

    public static AddNoteRequest createRequest(String note) {
        AddNoteRequest addNoteRequest = new AddNoteRequest();
        addNoteRequest.note = note;
        return addNoteRequest;
    }
}
