/*
 * Single no-argument callback that a popup's confirm button fires.
 */
package com.dralebex.dralebex.dialog.xpopup;

public interface BuyConfirmListener {
    void onConfirm();
}
