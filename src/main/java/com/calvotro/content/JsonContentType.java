/*
 * Fills a JSONObject with one entry per column, keyed by the projection alias.
 */
package com.calvotro.content;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonContentType extends AbstractContentType<JSONObject> {

    public JsonContentType(Projection projection) {
        super(projection);
    }

    @Override
    public JSONObject newInstance() {
        return new JSONObject();
    }

    @Override
    public void bind(JSONObject object, int position, String key, Object value) {
        // NULL columns become JSONObject.NULL so the key stays present; putting a plain null would
        // remove the key instead.
        if (value == NULL) {
            value = JSONObject.NULL;
        }
        try {
            // put rejects values it cannot hold, such as non-finite doubles, and the checked
            // exception is rethrown unchecked with the value's class.
            object.put(key, value);
        } catch (JSONException ex) {
            throw new IllegalArgumentException("illegal JSON value: " + value.getClass());
        }
    }

}
