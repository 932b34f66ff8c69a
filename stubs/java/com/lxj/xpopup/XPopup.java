// Stand-in for the XPopup library (com.lxj.xpopup.XPopup), which no registry serves: the builder
// that shows a custom popup view over the current activity.
package com.lxj.xpopup;

import android.content.Context;

import com.lxj.xpopup.core.BasePopupView;

public class XPopup {

    public static class Builder {
        private final Context context;
        private boolean dismissOnTouchOutside = true;
        private boolean destroyOnDismiss = false;
        private boolean enableDrag = true;
        // option not identified from the library's docs; kept under the code's name, not used
        private boolean d;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder dismissOnTouchOutside(Boolean value) {
            this.dismissOnTouchOutside = value;
            return this;
        }

        public Builder destroyOnDismiss(boolean value) {
            this.destroyOnDismiss = value;
            return this;
        }

        // the stand-in has no drag gesture; the value is only kept
        public Builder enableDrag(boolean value) {
            this.enableDrag = value;
            return this;
        }

        public Builder d(boolean value) {
            this.d = value;
            return this;
        }

        public BasePopupView asCustom(BasePopupView popupView) {
            popupView.setOptions(dismissOnTouchOutside, destroyOnDismiss);
            return popupView;
        }
    }
}
