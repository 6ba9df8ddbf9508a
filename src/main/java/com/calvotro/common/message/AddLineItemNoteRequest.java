/*
 * Request carrying a note for a line item. createRequest stores the text as given, null included,
 * without any checks.
 */
package com.calvotro.common.message;

import com.calvotro.core.CoreBaseRequest;

public class AddLineItemNoteRequest extends CoreBaseRequest {

    public String note;

    public static AddLineItemNoteRequest createRequest(String note) {
        AddLineItemNoteRequest addLineItemNoteRequest = new AddLineItemNoteRequest();
        addLineItemNoteRequest.note = note;
        return addLineItemNoteRequest;
    }
}
