/*
 * CRM client info response. It extends BaseBean, so callers check isOK before reading data. data
 * holds the followdata list, and each record in it carries name, time and count strings.
 */
package com.caldetec.android.sportshappy.entry;

import java.io.Serializable;
import java.util.List;

public class CrmClientInfo extends BaseBean {

    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean implements Serializable {
        private List<FollowdataBean> followdata;

        public List<FollowdataBean> getFollowdata() {
            return followdata;
        }

        public static class FollowdataBean implements Serializable {
            private String name;
            private String time;
            /**
             * count is kept as the raw String received; it must be parsed before any arithmetic.
             */
            private String count;

            public String getName() {
                return name;
            }

            public String getTime() {
                return time;
            }

            public String getCount() {
                return count;
            }
        }
    }
}
