/*
 * Builds the notice list from NoticeParamList rows, labels each row read or new from AppPrefs, and
 * opens a tapped row in NewsWebViewActivity with request code 1. Click lock key 0 blocks further
 * taps until that result arrives. On return, the read label of the row at selectedIndex is
 * refreshed; that index survives recreation through the saved state. A result carrying backTo 1 is
 * repacked with its target-screen extras and passed upward, so the whole chain closes. The
 * startFrom extra decides which title-bar buttons show, how the screen closes, and which startFrom
 * the notice screen receives.
 */
package jp.co.pridavia.yearcard.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import io.fogl.nenga.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import jp.co.pridavia.yearcard.jsondata.bean.NoticeParamList;
import jp.co.pridavia.yearcard.jsonutil.template.ParameterLoader;
import jp.co.pridavia.yearcard.log.EventLogSender;
import jp.co.pridavia.yearcard.prefs.AppPrefs;
import jp.co.pridavia.yearcard.view.LockKeyManager;
import jp.co.pridavia.yearcard.view.TitleBarHelper;
import jp.co.pridavia.yearcard.widget.GroupData;
import jp.co.pridavia.yearcard.widget.NoticeListAdapter;

public class NoticeListActivity extends BaseActivity {
	
	/**
	 * -1 means no row has been opened yet. The value is saved under "clickedListIndex" so a
	 * recreated activity can still refresh the right row.
	 */
	private int selectedIndex = -1;
	
	/**
	 * Key 0 is taken by a row tap, back or close. It is removed only in onActivityResult for
	 * request code 1.
	 */
	private LockKeyManager clickGuard = null;

	private static class NoticeItemClickListener implements NoticeListAdapter.OnNoticeClickListener {
		private final WeakReference<NoticeListActivity> activityRef;
		NoticeItemClickListener(NoticeListActivity activity) {
			activityRef = new WeakReference<NoticeListActivity>(activity);
		}
		/**
		 * Maps this screen's startFrom to the notice screen's: 0 becomes 2, 2 becomes 4, and any
		 * other value becomes 3. The notice screen shows close and reports backTo 1 for 2 and 4,
		 * and shows only back for 3.
		 */
		@Override
		public void onNoticeClick(int position, GroupData data) {
			NoticeListActivity activity = activityRef.get();
			Context context = activity.getApplicationContext();
			// クリックロック中は何もしない
			if(activity.clickGuard.isLocked()) {
				return;
			}
			// 非同期時の多重処理防止のためクリックボタンをロック
			activity.clickGuard.addLockKey(0);
			// 遷移元を取得
			Intent intent = activity.getIntent();
			int startFrom = intent.getIntExtra("startFrom", 0);

			Intent newIntent = null;
			// 遷移元に応じて処理を行う
			activity.selectedIndex = position;
			newIntent = new Intent(context, NewsWebViewActivity.class);
			switch(startFrom) {
			case 0:
				newIntent.putExtra("startFrom", 2);
				break;
			case 2:
				newIntent.putExtra("startFrom", 4);
				break;
			default:
				// 通常遷移
				newIntent.putExtra("startFrom", 3);
				break;
			}

			// お知らせWebViewへ
			String url = data.notes;
			newIntent.putExtra("url", url);
			// false hides the next/list footer on the notice screen, whatever the notice
			// parameters say.
			newIntent.putExtra("footerVisible", false);
			newIntent.putExtra("noticeTitle", data.summary);
			ActivityTransitions.startWithSlideRight(activity, newIntent, 1);

			// ログ送信
			{
				String message = data.subheading;
				EventLogSender.logSelectContent(activity, "news_cell_tap", message);
			}
		}
	};
	/**
	 * 遷移元に応じて画面を閉じる
	 */
	private void closeByStartFrom() {
		// 遷移元を取得
		Intent intent = getIntent();
		int startFrom = intent.getIntExtra("startFrom", 0);
		// startFrom 2 means this list was opened from the notice screen, so backTo 1 is reported
		// to close that screen too. 1 slides left, and any other value slides to the top without a
		// result.
		switch(startFrom) {
		case 2:
			// 呼び出し元の画面も閉じるよう通知する
			intent = new Intent();
			intent.putExtra("backTo", 1);
			setResult(RESULT_CANCELED, intent);
			ActivityTransitions.finishWithSlideTop(this);
			break;
		case 1:
			ActivityTransitions.finishWithSlideLeft(this);
			break;
		default:
			ActivityTransitions.finishWithSlideTop(this);
			break;
		}
		return;
	}
	
	/**
	 * Handles back and close from the title bar. It keeps a weak reference to the activity, like
	 * the row listener does.
	 */
	private static class BackClickListener implements View.OnClickListener {
		private final WeakReference<NoticeListActivity> activityRef;
		BackClickListener(NoticeListActivity activity) {
			activityRef = new WeakReference<NoticeListActivity>(activity);
		}
		/** 戻るボタンが押された際の動作 */
		private void onBackClicked() {
			NoticeListActivity activity = activityRef.get();
			// 非同期時の多重処理防止のためクリックボタンをロック
			activity.clickGuard.addLockKey(0);

			// 遷移元を取得
			Intent intent = activity.getIntent();
			int startFrom = intent.getIntExtra("startFrom", 0);
			// 遷移元に応じて処理を行う
			switch(startFrom) {
			// Every origin slides left without a result, so only this screen closes.
			case 1:
				ActivityTransitions.finishWithSlideLeft(activity);
				break;
			case 2:
				ActivityTransitions.finishWithSlideLeft(activity);
				break;
			default:
				ActivityTransitions.finishWithSlideLeft(activity);
				break;
			}
			return;
		}
		private void onCloseClicked() {
			NoticeListActivity activity = activityRef.get();
			// 非同期時の多重処理防止のためクリックボタンをロック
			activity.clickGuard.addLockKey(0);

			activity.closeByStartFrom();

			return;
		}
		/**
		 * 各種ボタンクリック時のリスナー
		 */
		@Override
		public void onClick(final View v) {
			// クリックロック中は何もしない
			if(activityRef.get().clickGuard.isLocked()) {
				return;
			}

			// クリックされたボタンに応じて動作を変える
			switch(v.getId()) {
			case R.id.layout_title_back:
			case R.id.image_title_back_arrow:
			case R.id.text_title_back:
				// 戻るボタンが押された場合
				onBackClicked();
				break;
			case R.id.layout_title_right:
			case R.id.image_title_right:
			case R.id.text_title_right:
				onCloseClicked();
				break;
			default:
				// 上記以外の場合は何もしない
				break;
			}
			return;
		}
	}
	
	/**
	 * 既読状態に応じて既読・未読の表示を設定する
	 */
	private static void updateReadStatus(Context context, GroupData data) {
		Resources res = context.getResources();
		// The title is the read key, the same one NewsWebViewActivity writes when a page finishes.
		// A read notice gets the "read" label, any other the "new" label.
		if(AppPrefs.isNoticeRead(context, data.summary)) {
			// 既読にする
			data.heading = res.getString(R.string.notice_read);
		} else {
			// 未読にする
			data.heading = res.getString(R.string.notice_new);
		}
	}

	/**
	 * 画面遷移後に呼ばれる
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		Context context = getApplicationContext();
		// backTo stays null only without a result intent. A missing extra gives 0, which changes
		// nothing here.
		Integer backTo = null;
		boolean topToSelectTemplate = false;
		boolean topToFriendInvite = false;
		String topToTemplateJsonName = null;
		String topToTemplateCategoryNum = null;
		if(data != null) {
			backTo = data.getIntExtra("backTo", 0);
			topToSelectTemplate = data.getBooleanExtra("topToSelectTemplate", false);
			topToFriendInvite = data.getBooleanExtra("topToFriendInvite", false);
			topToTemplateJsonName = data.getStringExtra("topToTemplateJsonName");
			topToTemplateCategoryNum = data.getStringExtra("topToTemplateCategoryNum");
		}
		if(backTo != null) {
			switch(backTo) {
			// Copies the target-screen flags from the notice screen into this result, so the
			// screen above can navigate to the template or friend screen after the chain closes.
			case 1:
				// 受け取ったインテントの内容を
				// そのまま自分のresultのインテントとして詰め替える
				{
					Intent newIntent = new Intent();
					newIntent.putExtra("backTo", 1);
					newIntent.putExtra("topToSelectTemplate", topToSelectTemplate);
					newIntent.putExtra("topToFriendInvite", topToFriendInvite);
					newIntent.putExtra("topToTemplateJsonName", topToTemplateJsonName);
					newIntent.putExtra("topToTemplateCategoryNum", topToTemplateCategoryNum);
					setResult(RESULT_CANCELED, newIntent);
					ActivityTransitions.finishWithSlideLeft(this);
				}
				return;
			default:
				// そのまま
				break;
			}
		}

		switch (requestCode) {
		case 1:
			// クリックロックを解除
			clickGuard.removeLockKey(0);
			// 既読状態の更新を行っておく
			if(selectedIndex != -1) {

				ListView list = (ListView) findViewById(R.id.list_notice);
				NoticeListAdapter adapter = (NoticeListAdapter) list.getAdapter();
				GroupData item = (GroupData) adapter.getItem(selectedIndex);
				if(item != null) {
					String heading = item.heading;
					if(heading == null || heading.length()==0) {
						// 何もしない
					} else {
						NoticeListActivity.updateReadStatus(context, item);
					}
				}
				adapter.notifyDataSetChanged();
			}
			break;
		default:
			return;
		}
	}

	/**
	 * 画面作成時に呼ばれる
	 */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// タイトルバーを表示しない
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// レイアウトファイルを設定する。
		setContentView(R.layout.activity_notice_list);

		View rootView = getWindow().getDecorView();
		Context context = getApplicationContext();
		Resources res = context.getResources();

		// 遷移元を取得
		Intent intent = getIntent();

		// カスタムタイトルバーを設定
		TitleBarHelper.layoutTitleBar(context, rootView);

		// カスタムタイトルバーの各種パーツを取得する
		LinearLayout layoutBack = TitleBarHelper.getBackLayout(rootView);
		ImageView imageBackArrow = TitleBarHelper.getBackArrow(rootView);
		TextView textBack = TitleBarHelper.getBackText(rootView);
		TextView titleText = TitleBarHelper.getTitleText(rootView);

		LinearLayout layoutRight = TitleBarHelper.getRightLayout(rootView);
		TextView textRight = TitleBarHelper.getRightText(rootView);
		ImageView imageRight = TitleBarHelper.getRightImage(rootView);

		ListView list = (ListView) findViewById(R.id.list_notice);

		// 連打・二重処理防止用ロックの初期化
		clickGuard = new LockKeyManager();
		// Restores the tapped row so the result handler can refresh it after the activity is
		// recreated.
		if(savedInstanceState != null) {
			selectedIndex = savedInstanceState.getInt("clickedListIndex", -1);
		}

		// 各種クリックリスナーを設定する (まとめさせる)
		BackClickListener clickListener = new BackClickListener(this);
		layoutBack.setOnClickListener(clickListener);
		imageBackArrow.setOnClickListener(clickListener);
		textBack.setOnClickListener(clickListener);

		TitleBarHelper.setRightClickListener(rootView, clickListener);
		
		textBack.setText(R.string.common_title_back_to);
		titleText.setText(R.string.notice_list_title);

		titleText.setVisibility(View.VISIBLE);
		
		imageBackArrow.setVisibility(View.VISIBLE);
		textRight.setText(R.string.common_close);

		// 遷移元に応じて表示を分ける
		{
			int startFrom = intent.getIntExtra("startFrom", 0);
			// startFrom 0 and 2 show only the close button, and any other value shows only the
			// back button.
			switch(startFrom) {
			case 0:
				imageBackArrow.setVisibility(View.GONE);
				textBack.setVisibility(View.GONE);
				layoutRight.setVisibility(View.VISIBLE);
				imageRight.setVisibility(View.GONE);
				break;
			case 2:
				// お知らせ画面より
				imageBackArrow.setVisibility(View.GONE);
				textBack.setVisibility(View.GONE);
				layoutRight.setVisibility(View.VISIBLE);
				imageRight.setVisibility(View.GONE);
				break;
			default:
				// 戻るボタンのみ表示
				imageBackArrow.setVisibility(View.VISIBLE);
				textBack.setVisibility(View.VISIBLE);
				layoutRight.setVisibility(View.GONE);
				break;
			}
		}
		// お知らせ一覧を作成する
		NoticeParamList params = ParameterLoader.getNoticeParamList(context);
		List<GroupData> groupList = new ArrayList<GroupData>();
		// A list that failed to parse stays null and gives an empty notice list.
		List<NoticeParamList.Data> paramDataList = (params.list != null) ? params.list : new ArrayList<NoticeParamList.Data>();
		for(jp.co.pridavia.yearcard.jsondata.bean.NoticeParamList.Data data : paramDataList) {
			GroupData group = new GroupData();
			group.label = data.date;
			group.names = new ArrayList<String>(data.cellLabel);
			group.subheading = data.cellTitle;
			group.notes = data.url;
			group.summary = data.title;
			// The empty heading marks a row without read tracking; onActivityResult relies on it
			// to skip such rows.
			if(data.markAsReadEnabled) {
				// 既読・未読を表示する場合
				NoticeListActivity.updateReadStatus(context, group);
			} else {
				group.heading = "";
			}
			groupList.add(group);
		}
		 NoticeListAdapter adapter = new NoticeListAdapter(
					getApplicationContext(),
					list,
					R.layout.list_notice,
					groupList);
		adapter.setOnNoticeClickListener(
				new NoticeItemClickListener(this));
		list.setAdapter(adapter);
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the tapped row so onCreate can restore it.
		outState.putInt("clickedListIndex", this.selectedIndex);
	}
}
