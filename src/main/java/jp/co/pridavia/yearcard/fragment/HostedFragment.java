/*
 * Base fragment that passes numeric lock keys to a LockKeyManager and gives subclasses one
 * attachContext hook per attach. Each Android version reaches that hook through exactly one of the
 * two onAttach overloads.
 */
package jp.co.pridavia.yearcard.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import jp.co.pridavia.yearcard.view.LockKeyManager;

public class HostedFragment extends Fragment {

    /**
     * Only assigned in onCreate, so isActive, activate and deactivate need onCreate to have run
     * first.
     */
    protected LockKeyManager presenter;

    public boolean isActive() {
        return presenter.isLocked();
    }

    /**
     * Key 1 is the default key shared by activateDefault and deactivateDefault, so each pair adds
     * and removes the same key.
     */
    public void activateDefault() {
        activate(1);
    }

    public void activate(int key) {
        presenter.addLockKey(key);
    }

    public void deactivateDefault() {
        deactivate(1);
    }

    public void deactivate(int key) {
        presenter.removeLockKey(key);
    }

    // ================================
    // Lifecycle
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = new LockKeyManager();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // API ≦ 22 is handled by onAttach(Activity), which super.onAttach(context) calls
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            attachContext(context);
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // API ≦ 22
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
	        attachContext(activity);
        }
    }

    // =====================
    // Callback
    protected void attachContext(Context context) {
    }

}
