/* Stand-in for the Facebook SDK (a sign-in service, not rebuilt): a Graph answer. */
package com.facebook;

import com.facebook.model.GraphObject;

public class Response {
    private final GraphObject graphObject;

    Response(GraphObject graphObject) {
        this.graphObject = graphObject;
    }

    /** The answer's body, or null where the Graph gave none. */
    public GraphObject getGraphObject() {
        return graphObject;
    }
}
