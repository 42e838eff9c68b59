// Stand-in for the Play Billing library's SkuDetailsParams (billing service, not rebuilt): which SKUs of which type to query.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public class SkuDetailsParams {
    private List<String> skusList;
    private String skuType;

    public List<String> getSkusList() {
        return skusList;
    }

    public String getSkuType() {
        return skuType;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private List<String> skusList;
        private String skuType;

        public Builder setSkusList(List<String> skusList) {
            this.skusList = new ArrayList<>(skusList);
            return this;
        }

        public Builder setType(String type) {
            this.skuType = type;
            return this;
        }

        /**
         * Checks nothing, so an unset type or list stays null; Play Billing's build throws
         * IllegalArgumentException.
         */
        public SkuDetailsParams build() {
            SkuDetailsParams params = new SkuDetailsParams();
            params.skusList = skusList;
            params.skuType = skuType;
            return params;
        }
    }
}
