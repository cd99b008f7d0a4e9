/*
 * Response whose data is a list of users, each with a uid and its clubs. Clubs here carry cname
 * and cid, while LoginBean's clubs carry cname and uid.
 */
package com.caldetec.android.sportshappy.entry;

import java.io.Serializable;
import java.util.List;

public class MapUserInfo extends BaseBean {

    private List<DataBean> data;

    public List<DataBean> getData() {
        return data;
    }

    public static class DataBean implements Serializable {
        private String uid;
        private List<ClubsBean> clubs;

        public String getUid() {
            return uid;
        }

        public List<ClubsBean> getClubs() {
            return clubs;
        }

        /**
         * Distinct type from LoginBean.ClubsBean; the two are not interchangeable.
         */
        public static class ClubsBean implements Serializable {
            private String cname;
            private String cid;

            public String getCname() {
                return cname;
            }

            public String getCid() {
                return cid;
            }
        }
    }
}
