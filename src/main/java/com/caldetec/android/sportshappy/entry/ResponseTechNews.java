/*
 * Tech news response. It does not extend BaseBean, so success is read through
 * getMsg().isSuccess(), which is true only for code "1". data is an array of TechNews.
 */
package com.caldetec.android.sportshappy.entry;

import java.io.Serializable;

public class ResponseTechNews implements Serializable {

    private MsgBean msg;
    private TechNews[] data;

    public MsgBean getMsg() {
        return msg;
    }

    public TechNews[] getData() {
        return data;
    }

    public static class MsgBean implements Serializable {
        private String code;
        private String text;

        public boolean isSuccess() {
            return "1".equals(code);
        }

        public String getText() {
            return text;
        }
    }
}
