// Stand-in for the Cxense SDK callback com.cxense.cxensesdk.LoadCallback (no registry serves the SDK).
package com.cxense.cxensesdk;

public interface LoadCallback<T> {
    void onSuccess(T data);

    void onError(Throwable t);
}
