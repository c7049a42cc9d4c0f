/* Stand-in for the Facebook SDK (a sign-in service, not rebuilt): a Graph object around its JSON. */
package com.facebook.model;

import org.json.JSONObject;

public class GraphObject {
    private final JSONObject json;

    public GraphObject(JSONObject json) {
        this.json = json;
    }

    public JSONObject getInnerJSONObject() {
        return json;
    }
}
