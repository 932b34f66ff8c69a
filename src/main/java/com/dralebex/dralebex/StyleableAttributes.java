package com.dralebex.dralebex;

/**
 * The attribute arrays the custom widgets pass to obtainStyledAttributes; each array lists its
 * attributes in the index order the widget reads them (res/values/attrs.xml).
 */
public final class StyleableAttributes {

    public static final int[] attrsGroup21 = R.styleable.BatteryLevelView;

    public static final int[] attrsGroup46 = R.styleable.CustomProgressBar;

    public static final int[] attrsGroup72 = R.styleable.LoadView;

    public static final int[] attrsGroup125 = R.styleable.CirclePippleLineView;
}
