/*
 * Login response. After isOK, data gives the uid, the role and a list of clubs, each with its own
 * cname and uid.
 */
package com.caldetec.android.sportshappy.entry;

import java.io.Serializable;
import java.util.List;

public class LoginBean extends BaseBean {

    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean implements Serializable {
        private String uid;
        /**
         * Held as a String here, while AccountUtils stores the role as an int, so callers must
         * convert between the two.
         */
        private String role;
        private List<ClubsBean> clubs;

        public String getUid() {
            return uid;
        }

        public String getRole() {
            return role;
        }

        public List<ClubsBean> getClubs() {
            return clubs;
        }

        public static class ClubsBean implements Serializable {
            private String cname;
            private String uid;

            public String getCname() {
                return cname;
            }

            public String getUid() {
                return uid;
            }
        }
    }
}
