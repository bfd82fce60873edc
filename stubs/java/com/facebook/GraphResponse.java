// Stand-in for the Facebook SDK (not served here): a Graph API response (none is ever fetched).
package com.facebook;

public class GraphResponse {
    GraphResponse() {
    }
}
