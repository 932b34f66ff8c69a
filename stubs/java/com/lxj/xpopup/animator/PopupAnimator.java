// Stand-in for XPopup's com.lxj.xpopup.animator.PopupAnimator: the stand-in shows popups without
// animation, so the type has no members.
package com.lxj.xpopup.animator;

public abstract class PopupAnimator {
}
