/*
 * VIP card response. data carries two lists: carddata, whose items have name, type, use, surplus
 * and url, and buy_category, whose items have name, type, cardtype, time and money.
 */
package com.caldetec.android.sportshappy.entry;

import java.io.Serializable;
import java.util.List;

public class VIPCardsInfo extends BaseBean {

    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean implements Serializable {
        private List<CarddataBean> carddata;
        /**
         * Bound by field name to the JSON key buy_category. Renaming the field changes the key
         * unless it is annotated the way VipSchoolsBean does.
         */
        private List<BuyCategoryBean> buy_category;

        public List<CarddataBean> getCarddata() {
            return carddata;
        }

        public List<BuyCategoryBean> getBuy_category() {
            return buy_category;
        }

        public static class CarddataBean implements Serializable {
            private String name;
            private String type;
            /**
             * use is the only numeric field in these beans. surplus, money and time are Strings
             * and must be parsed before any arithmetic.
             */
            private int use;
            private String surplus;
            private String url;

            public String getName() {
                return name;
            }

            public String getType() {
                return type;
            }

            public int getUse() {
                return use;
            }

            public String getSurplus() {
                return surplus;
            }

            public String getUrl() {
                return url;
            }
        }

        /**
         * Carries both type and cardtype as separate strings; the two are different fields and
         * must not be merged.
         */
        public static class BuyCategoryBean implements Serializable {
            private String name;
            private String type;
            private String cardtype;
            private String time;
            private String money;

            public String getName() {
                return name;
            }

            public String getType() {
                return type;
            }

            public String getCardtype() {
                return cardtype;
            }

            public String getTime() {
                return time;
            }

            public String getMoney() {
                return money;
            }
        }
    }
}
