/*
 * Callback that receives a success flag and a typed result.
 */
package app.images;

public interface IntentResultCallback<T> {
    void onResult(boolean success, T data);
}
