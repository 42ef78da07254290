/*
 * Stand-in for the Facebook SDK's GraphRequestBatch: runs its requests.
 */
package com.facebook;

import java.util.ArrayList;
import java.util.List;

public class GraphRequestBatch {

    private final List<GraphRequest> requests = new ArrayList<GraphRequest>();

    public boolean add(GraphRequest request) {
        return requests.add(request);
    }

    public void executeAsync() {
        for (GraphRequest request : requests) {
            request.executeAsync();
        }
    }
}
