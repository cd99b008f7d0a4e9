/*
 * Student-list response read by SearchOne4AllStudentsActivity. data holds one bean per student,
 * and each bean's isadd flag records whether that student is selected.
 */
package com.caldetec.android.sportshappy.entry;

import java.io.Serializable;
import java.util.List;

public class SearchOne4AllInfo extends BaseBean {

    private List<DataBean> data;

    public List<DataBean> getData() {
        return data;
    }

    /**
     * Serializable because these beans travel between screens inside intent extras.
     */
    public static class DataBean implements Serializable {
        private String name;
        private String avatar;
        /**
         * The key used to match fetched students against the list already added.
         */
        private String student_uid;
        private String cagegory;
        /**
         * Overwritten on the client at load and on every tap; the list screen returns exactly the
         * beans whose flag is true.
         */
        private boolean isadd;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getAvatar() {
            return avatar;
        }

        public void setAvatar(String avatar) {
            this.avatar = avatar;
        }

        public String getStudent_uid() {
            return student_uid;
        }

        public void setStudent_uid(String student_uid) {
            this.student_uid = student_uid;
        }

        public String getCagegory() {
            return cagegory;
        }

        public void setCagegory(String cagegory) {
            this.cagegory = cagegory;
        }

        public boolean isIsadd() {
            return isadd;
        }

        public void setIsadd(boolean isadd) {
            this.isadd = isadd;
        }
    }
}
