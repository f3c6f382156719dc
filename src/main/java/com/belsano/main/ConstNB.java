package com.belsano.main;

class ConstNB {
    /** 调试模式下按 1 分下单 */
    static final boolean DEBUG = false;
}
