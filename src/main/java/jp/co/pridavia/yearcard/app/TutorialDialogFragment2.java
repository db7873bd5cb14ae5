/*
 * Shows the top-screen tutorial as a full-screen, non-cancellable dialog whose pages come from
 * TutorialPagerAdapter in a ViewPager. A start button on the pages advances one page at a time. On
 * page index 2 it instead sets dismissResult to 1 and dismisses. onDismiss passes dismissResult to
 * the host if the host is one of three home activity types. The "initLastPage" argument chooses
 * whether the pager opens at index 3 or at index 0.
 */
package jp.co.pridavia.yearcard.app;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import io.fogl.nenga.R;

import java.lang.ref.WeakReference;

import jp.co.pridavia.yearcard.activity.HomeActivity;
import jp.co.pridavia.yearcard.activity.OkuruHomeActivity;
import jp.co.pridavia.yearcard.activity.TolotHomeActivity;
import jp.co.pridavia.yearcard.widget.TutorialPagerAdapter;

/**
 * トップ画面のチュートリアルを担うFragment
 */
public class TutorialDialogFragment2 extends DialogFragment {

    /**
     * Stays 0 unless the start button is pressed on page index 2, which sets it to 1. For example,
     * a dismissal by any other route still reports 0 to the host.
     */
    private int dismissResult = 0;

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), R.style.YCDialog);
        Window window = dialog.getWindow();
        // Both the back key and a touch outside the dialog are ignored, so the tutorial is closed
        // only through dismiss().
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        // setFlags with value 0 and mask FLAG_DIM_BEHIND clears that flag, so the area behind the
        // transparent window is not darkened.
        window.setFlags(0, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.layout_top_tutorial);

        // キャンセル無効に
        this.setCancelable(false);

        ///////////////////////////////
        // ViewPager Setting Start
        ///////////////////////////////
        Context context = dialog.getContext();
        // BaseRelativeLayout
        RelativeLayout layoutBase = (RelativeLayout) dialog.findViewById(R.id.layout_top_tutorial_base);

        // ViewPager: チュートリアルViewPager
        ViewPager vpTutorial = (ViewPager) layoutBase.findViewById(R.id.page_top_tutorial);

        // ウィンドウサイズを取得
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // The display size in pixels sets both the window size and the base layout size, making
        // the tutorial cover the screen.
        Display display = windowManager.getDefaultDisplay();
        Point p = new Point();
        display.getSize(p);
        window.setLayout(p.x, p.y);

        // layoutBase をウィンドウサイズに変更
        ViewGroup.LayoutParams layoutParams = layoutBase.getLayoutParams();
        // The existing params object is changed in place, and the new size applies when the view
        // is first laid out.
        layoutParams.width = p.x;
        layoutParams.height = p.y;

        // Arguments are optional. Without them, or without the key, the pager opens at the first
        // page.
        Bundle arguments = getArguments();
        boolean showLastPage = false;
        if (arguments != null) {
            showLastPage = arguments.getBoolean("initLastPage", false);
        }

        TutorialPagerAdapter pageAdapter = new TutorialPagerAdapter(context);
        // The listener holds this fragment only weakly, so the adapter does not keep it alive.
        pageAdapter.setListener(new TutorialClickListener(this));
        vpTutorial.setAdapter(pageAdapter);
        if (showLastPage) {
            // A true "initLastPage" opens page index 3; otherwise the pager starts at index 0.
            vpTutorial.setCurrentItem(3);
        } else {
            vpTutorial.setCurrentItem(0);
        }

        ///////////////////////////////
        // ViewPager Setting End
        ///////////////////////////////

        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        FragmentActivity activity = getActivity();
        // The host types are checked in order, and only the first match is called. Any other host
        // gets no call, but super.onDismiss still runs.
        if (activity instanceof HomeActivity) {
            HomeActivity homeActivity = (HomeActivity) activity;
            homeActivity.openTermsPage(dismissResult);
        } else if (activity instanceof OkuruHomeActivity) {
            OkuruHomeActivity okuruHomeActivity = (OkuruHomeActivity) activity;
            okuruHomeActivity.openTermsScreen(dismissResult);
        } else if (activity instanceof TolotHomeActivity) {
            TolotHomeActivity tolotHomeActivity = (TolotHomeActivity) activity;
            tolotHomeActivity.openTerms(dismissResult);
        }
        super.onDismiss(dialog);
    }

    private static class TutorialClickListener implements TutorialPagerAdapter.OnTutorialButtonClickListener {

        /**
         * Weak so that the adapter's reference to this listener does not keep the fragment
         * reachable.
         */
        private final WeakReference<TutorialDialogFragment2> dialogRef;
        TutorialClickListener(TutorialDialogFragment2 dialogFragment) {
            dialogRef = new WeakReference<>(dialogFragment);
        }

        // 次のページに進む or 処理を終える
        private void advancePage() {
            TutorialDialogFragment2 dialogFragment = dialogRef.get();
            // The pager is looked up from the live dialog on each press rather than kept in a
            // field.
            ViewPager viewPager = dialogFragment.getDialog().findViewById(R.id.page_top_tutorial);
            // Starting at index 0, two presses reach index 2. The third press sets dismissResult
            // to 1 and dismisses, and onDismiss then forwards 1 to the host.
            if (viewPager.getCurrentItem() == 2) {
                dialogFragment.dismissResult = 1;
                dialogFragment.dismiss();
            } else {
                viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
            }
        }

        @Override
        public void onButtonClick(View v) {
            // Only the start button reacts; clicks reported for any other view id are ignored.
            if(v.getId() == R.id.btn_top_tutorial_start) {
                advancePage();
            }
        }
    }
}
