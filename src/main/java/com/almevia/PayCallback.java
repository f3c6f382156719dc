/*
 * Single callback that receives a payment's numeric outcome code and a result string.
 */
package com.almevia;

public interface PayCallback {

    void payFinish(int code, String result);
}
