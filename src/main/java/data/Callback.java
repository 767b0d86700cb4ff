package data;

/** Receives the outcome of a call to the gateway or of an image download, on the main thread. */
public interface Callback<T> {

    /**
     * PayApi.execute calls exactly one of these, once per task.
     */
    void onSuccess(T response);

    void onFailure(int errorCode, String details);
}
