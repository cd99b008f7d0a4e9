/*
 * Callback that receives a response body together with the id of the request it answers.
 */
package common;

public interface ResponseCallback {
    void onResponse(String content, String requestId);
}
