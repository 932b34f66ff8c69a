/*
 * Base fragment that requires its host activity to implement BackHandledInterface. It keeps that
 * activity from onCreate and reports itself on every onStart, so the host always knows the most
 * recently started such fragment. Subclasses supply onBackPressed and its boolean result.
 */
package com.dralebex.dralebex.fragment;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

public abstract class BackHandlerFragment extends Fragment {

    protected BackHandledInterface mBackHandledInterface;

    public abstract boolean onBackPressed();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The check runs in onCreate, so a wrong host fails at once, before onStart uses the
        // stored reference.
        if (!(getActivity() instanceof BackHandledInterface)) {
            throw new ClassCastException("Hosting Activity must implement BackHandledInterface");
        } else {
            this.mBackHandledInterface = (BackHandledInterface) getActivity();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // 告诉FragmentActivity，当前Fragment在栈顶
        mBackHandledInterface.setSelectedFragment(this);
    }

    public interface BackHandledInterface {
        public void setSelectedFragment(BackHandlerFragment backHandledFragment);
    }
}
