/*
 * Common response envelope. msg holds a status code and text, and isOK is true only when msg is
 * present and its code is "1".
 */
package com.caldetec.android.sportshappy.entry;

import java.io.Serializable;

public class BaseBean implements Serializable {

    private MsgBean msg;

    public MsgBean getMsg() {
        return msg;
    }

    public boolean isOK() {
        return msg != null && "1".equals(msg.code);
    }

    public static class MsgBean implements Serializable {
        private String code;
        private String text;

        public String getText() {
            return text;
        }
    }
}
