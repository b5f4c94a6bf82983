// Stand-in for Play services' Task: a result ready at once, handed to each listener added.
package com.google.android.gms.tasks;

public class Task<T> {
    private final T result;

    public Task(T result) {
        this.result = result;
    }

    public T getResult() {
        return result;
    }

    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        // Calls the listener at once on the caller's thread, while Play services calls it on the
        // main thread once the task completes.
        listener.onComplete(this);
        return this;
    }
}
