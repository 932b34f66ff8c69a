/*
 * Gson-mapped payment order record that turns raw fields into display text. trade_state becomes a
 * localized paid, unpaid or failed label, and currency becomes a symbol prefix on the amount. The
 * compact yyyyMMddHHmmss start and end times are reformatted as yyyy-MM-dd HH:mm:ss.
 */
package app.model;

import com.dralebex.dralebex.App;
import com.dralebex.dralebex.R;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PayOrder implements Serializable {
    @SerializedName("amount_money")
    private String amountMoney;
    @SerializedName("currency")
    private String currency;
    @SerializedName("name")
    private String name;
    @SerializedName("out_trade_no")
    private String outTradeNo;
    @SerializedName("pos_name")
    private String posName;
    @SerializedName("prepay_id")
    private String prepayId;
    @SerializedName("time_end")
    private String timeEnd;
    @SerializedName("time_start")
    private String timeStart;
    @SerializedName("trade_state")
    private int tradeState;

    public String getAmountMoney() {
        return this.amountMoney;
    }

    public String getProductName() {
        return this.name;
    }

    public String getStateText() {
        int i = this.tradeState;
        // 1 maps to paid and 0 to unpaid, and every other value falls through to the failed
        // string. If trade_state is absent from the JSON, the int stays at 0 and reads as unpaid.
        if (i == 1) {
            return App.getInstance().getString(R.string.paid);
        }
        if (i == 0) {
            return App.getInstance().getString(R.string.unpaid);
        }
        return App.getInstance().getString(R.string.mt_topup_failed);
    }

    public String getFormattedAmount() {
        // Only the exact code "USD" gets a dollar sign. Any other currency, including a null one,
        // gets the ￥ sign.
        if ("USD".equals(this.currency)) {
            return "$" + getAmountMoney();
        }

        return "￥" + getAmountMoney();
    }

    public String getOutTradeNo() {
        return this.outTradeNo;
    }

    public String getPosName() {
        return this.posName;
    }

    public String getPrepayId() {
        return this.prepayId;
    }

    public String formatTime(String date) {
        // Null input and unparseable input both give an empty string. Example: a 14-digit value
        // shaped yyyyMMddHHmmss is parsed, then printed with dashes between the date parts, a
        // space, and colons between the time parts.
        if (date == null) {
            return "";
        }
        Date date1 = null;
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
            date1 = dateFormat.parse(date);

        } catch (ParseException e) {
            e.printStackTrace();
        }
        if (date1 == null) {
            return "";
        }
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String format = dateFormat.format(date1);
        return format;
    }

    public String getFormattedTimeEnd() {
        return formatTime(this.timeEnd);
    }

    public String getFormattedTimeStart() {
        return formatTime(this.timeStart);
    }

    public int getTradeState() {
        return this.tradeState;
    }
}
