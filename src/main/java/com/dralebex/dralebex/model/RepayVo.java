/*
 * Holds a payment response read by Gson: an integer trade type plus a nested Info record with a
 * check URL, an out trade number and a prepay id. Each field is bound to a snake_case JSON key
 * through @SerializedName, so the JSON keys must match those strings exactly while the Java names
 * can change freely; a key absent from the JSON leaves the int at 0 and the strings and Info at
 * null.
 */
package com.dralebex.dralebex.model;

import com.google.gson.annotations.SerializedName;

public class RepayVo {
    @SerializedName("trade_type")
    private int tradeType;
    @SerializedName("info")
    private Info info;
    public int getTradeType() {
        return tradeType;
    }
    public Info getInfo() {
        return info;
    }

    public void setTradeType(int tradeType) {
        this.tradeType = tradeType;
    }

    public void setInfo(Info info) {
        this.info = info;
    }

    public static class Info {
        public String getCheckUrl() {
            return checkUrl;
        }
        public String getOutTradeNo() {
            return outTradeNo;
        }

        public String getPrepayId() {
            return prepayId;
        }

        public void setCheckUrl(String checkUrl) {
            this.checkUrl = checkUrl;
        }

        public void setOutTradeNo(String outTradeNo) {
            this.outTradeNo = outTradeNo;
        }

        public void setPrepayId(String prepayId) {
            this.prepayId = prepayId;
        }

        @SerializedName("check_url")
        private String checkUrl;
        @SerializedName("out_trade_no")
        private String outTradeNo;
        @SerializedName("prepay_id")
        private String prepayId;
    }
}
