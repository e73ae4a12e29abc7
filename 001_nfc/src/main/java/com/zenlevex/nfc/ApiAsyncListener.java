/*
 * Callback contract for asynchronous API results and UI updates.
 */
package com.zenlevex.nfc;

public interface ApiAsyncListener<T>
{
    public void onResult(int resultCode, T data);
    public void onUiChange();
}
