/*
 * Response whose data wraps a single list, noPurchasedata, of items that each have name, type,
 * money, disc and url as raw strings.
 */
package com.caldetec.android.sportshappy.entry;

import java.io.Serializable;
import java.util.List;

public class VipCardsBean extends BaseBean {

    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean implements Serializable {
        /**
         * With no SerializedName, the field name must match the JSON key noPurchasedata exactly.
         */
        private List<NoPurchasedataBean> noPurchasedata;

        public List<NoPurchasedataBean> getNoPurchasedata() {
            return noPurchasedata;
        }

        public static class NoPurchasedataBean implements Serializable {
            private String name;
            private String type;
            /**
             * money and disc stay Strings; parse them before computing prices.
             */
            private String money;
            private String disc;
            private String url;

            public String getName() {
                return name;
            }

            public String getType() {
                return type;
            }

            public String getMoney() {
                return money;
            }

            public String getDisc() {
                return disc;
            }

            public String getUrl() {
                return url;
            }
        }
    }
}
