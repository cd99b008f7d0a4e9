/*
 * Response listing classes under data, each class with a name and an scid.
 */
package com.caldetec.android.sportshappy.entry;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class VipSchoolsBean extends BaseBean {

    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean implements Serializable {
        /**
         * The JSON key is class, a Java keyword, so the field is named classX and mapped back to
         * the key through Gson's SerializedName.
         */
        @SerializedName("class")
        private List<ClassBean> classX;

        public List<ClassBean> getClassX() {
            return classX;
        }

        public static class ClassBean implements Serializable {
            private String name;
            private String scid;

            public String getName() {
                return name;
            }

            public String getScid() {
                return scid;
            }
        }
    }
}
