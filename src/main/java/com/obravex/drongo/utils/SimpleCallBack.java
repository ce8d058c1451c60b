/*
 * A one-method callback; HotUpdate passes it a SimpleCallBackData whose type is "complete".
 */
package com.obravex.drongo.utils;

public interface SimpleCallBack {
    void simpleCallBackHandler(Object data);
}
