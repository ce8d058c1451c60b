/*
 * A mutable holder for the event type string sent through SimpleCallBack, such as "complete".
 */
package com.obravex.drongo.utils;

public class SimpleCallBackData {
    public String type;

    public SimpleCallBackData(String type) {
        this.type = type;
    }
}
