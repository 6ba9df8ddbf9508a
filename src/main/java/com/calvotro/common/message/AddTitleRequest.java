/*
 * Request carrying a title. createRequest copies the string into the public field without trimming
 * or validating it.
 */
package com.calvotro.common.message;

import com.calvotro.core.CoreBaseRequest;

public class AddTitleRequest extends CoreBaseRequest {

    public String title;

    public static AddTitleRequest createRequest(String title) {

        AddTitleRequest addTitleRequest = new AddTitleRequest();
        addTitleRequest.title = title;
        return addTitleRequest;

    }

}
