/*
 * Receives the value a contract made from one activity result.
 */
package app.activity.result;

public interface ActivityResultCallback {
    void onResult(Object result);
}
