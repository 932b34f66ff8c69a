package app.model;

import java.io.Serializable;

public class ThresholdConfig  implements Serializable {
    private boolean useAlternate;
    private int normalValue, alternateValue, maxValue, minValue;

    /**
     * Note the argument order: minValue comes before maxValue. Neither bound is checked against
     * the values.
     */
    public ThresholdConfig(int normal, int alternate, int minValue, int maxValue, boolean isAlternate){
        this.normalValue = normal;
        this.alternateValue = alternate;
        this.maxValue = maxValue;
        this.useAlternate = isAlternate;
        this.minValue = minValue;
    }

    /**
     * Returns the alternate value only while useAlternate is set.
     */
    public int getValue() {
        return useAlternate ? alternateValue : normalValue;
    }

    public int getMinValue() {
        return minValue;
    }

    public int getMaxValue() {
        return maxValue;
    }

    public boolean isUseAlternate() {
        return useAlternate;
    }

    public void setUseAlternate(boolean useAlternate) {
        this.useAlternate = useAlternate;
    }

    public void setAlternateValue(int alternateValue) {
        this.alternateValue = alternateValue;
    }

    public void setNormalValue(int normalValue) {
        this.normalValue = normalValue;
    }

    public void setMinValue(int minValue) {
        this.minValue = minValue;
    }
}
