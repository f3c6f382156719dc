/*
 * Eagerly created singleton; NB.getInstance returns this same object, so both entry points share
 * all state.
 */
package com.belsano.main;

/**
 * SDK 对外入口，与 NB 为同一对象
 */
public final class BELSANO extends NB {

    private static final BELSANO sInstance = new BELSANO();

    private BELSANO() {
    }

    public static BELSANO getInstance() {
        return sInstance;
    }
}
