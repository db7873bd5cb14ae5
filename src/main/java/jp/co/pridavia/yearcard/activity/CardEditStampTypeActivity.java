/*
 * Lets the user pick a stamp layout type from either a horizontal or a vertical list, and returns
 * the chosen type number to the caller. onCreate loads the stamp lists and parameters through
 * ParameterLoader and takes the selected type from saved state or the launching intent. It then
 * sets the title-bar toggle to whichever list holds that type. Tapping the toggle rebuilds the
 * list adapter for the other orientation; picking an item finishes with RESULT_OK and a
 * "selectedType" extra, while the back views finish with RESULT_CANCELED. Each exit path adds a
 * key to a LockKeyManager, and both listeners return early while it reports locked.
 */
package jp.co.pridavia.yearcard.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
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

import jp.co.pridavia.yearcard.CardEditStampItem;
import jp.co.pridavia.yearcard.CardStampItem;
import jp.co.pridavia.yearcard.jsondata.bean.AddressStampDataParam;
import jp.co.pridavia.yearcard.jsondata.bean.AddressStampList;
import jp.co.pridavia.yearcard.jsonutil.template.ParameterLoader;
import jp.co.pridavia.yearcard.log.EventLogSender;
import jp.co.pridavia.yearcard.view.DensityScreenScale;
import jp.co.pridavia.yearcard.view.LockKeyManager;
import jp.co.pridavia.yearcard.view.SwitchImageButton;
import jp.co.pridavia.yearcard.view.TitleBarHelper;
import jp.co.pridavia.yearcard.widget.StampTypeAdapter;
import jp.co.pridavia.yearcard.widget.StampTypeItem;

public class CardEditStampTypeActivity extends BaseActivity
{
	private static final String TAG = CardEditStampTypeActivity.class.getSimpleName();
	/**
	 * Bundle key for keeping the selection across recreation; it is the same string as the intent
	 * extra read in onCreate and the result extra written on selection.
	 */
	private static final String KEY_SELECTED_TYPE = "selectedType";

	private AddressStampList stampList;
	private AddressStampDataParam stampParams;

	/**
	 * Type number marked as chosen: buildItems checks the matching row, and onStampSelected
	 * overwrites it before returning it.
	 */
	private int selectedType;
	/**
	 * Created in onCreate before any listener can fire. Selection adds key 0, back cancel adds key
	 * 1 and right cancel adds key 2.
	 */
	private LockKeyManager actionGate = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_card_edit_stamp_type);

		View rootLayout = getWindow().getDecorView();

		Context context = getApplicationContext();
		Intent intent = getIntent();

		TitleBarHelper.layoutTitleBar(context, rootLayout);
		TitleBarHelper.getBackLayout(rootLayout);
		ImageView backArrow = TitleBarHelper.getBackArrow(rootLayout);
		TextView backText = TitleBarHelper.getBackText(rootLayout);
		TextView titleText = TitleBarHelper.getTitleText(rootLayout);

		TitleBarHelper.getCenterRightButton(rootLayout);
		LinearLayout rightLayout = TitleBarHelper.getRightLayout(rootLayout);
		ImageView rightImage = TitleBarHelper.getRightImage(rootLayout);
		TitleBarHelper.getRightText(rootLayout);

		LinearLayout backgroundLayout = (LinearLayout) findViewById(R.id.layout_card_edit_stamp_type);
		ListView listStampType = (ListView) findViewById(R.id.list_card_edit_stamp_type);

		// One listener instance serves both the title-bar back views and the orientation toggle.
		// It holds the activity only weakly, so it does not keep a finished screen alive.
		StampTypeClickListener listener = new StampTypeClickListener(this);
		TitleBarHelper.setBackClickListener(rootLayout, listener);

		// スタンプリスト情報取得
		stampList = ParameterLoader.getAddressStampList(context);
		stampParams = ParameterLoader.getAddressStampDataParam(context);

		// 選択した型番号を取得
		int selectedType = intent.getIntExtra("selectedType", CardStampItem.DEFAULT_TYPE);
		// On a fresh start the intent value is used. On recreation the saved value wins, and the
		// intent value is the fallback if the key is absent.
		if (savedInstanceState == null)
		{
			this.selectedType = selectedType;
		}
		else
		{
			this.selectedType = savedInstanceState.getInt(KEY_SELECTED_TYPE, selectedType);
		}

		actionGate = new LockKeyManager();

		// タイトルバーを書換え
		backArrow.setVisibility(View.VISIBLE);
		backArrow.setImageResource(R.drawable.edit_stamp_cancel);
		backText.setVisibility(View.GONE);
		titleText.setText(R.string.card_edit_select_stamp);
		rightLayout.setVisibility(View.GONE);
		rightImage.setVisibility(View.GONE);

		SwitchImageButton buttonHolizontal = new SwitchImageButton(this);
		// StampTypeClickListener.onClick switches on this id to route taps to toggleDirection, so
		// it must not change without updating that switch.
		buttonHolizontal.setId(R.id.button);
		buttonHolizontal.setBackground(null);

		BitmapDrawable verticalImageStamp = new BitmapDrawable(getResources(),
			BitmapFactory.decodeResource(getResources(), R.drawable.edit_stamp_vertical));
		BitmapDrawable holizontalImageStamp = new BitmapDrawable(getResources(),
			BitmapFactory.decodeResource(getResources(), R.drawable.edit_stamp_holizontal));

		buttonHolizontal.setImage(verticalImageStamp, holizontalImageStamp);
		buttonHolizontal.setOnClickListener(listener);

		TitleBarHelper.setCenterContent(rootLayout, buttonHolizontal);

		// The starting orientation follows the selection: if selectedType equals the number of any
		// horizontalList entry, the toggle starts selected and the horizontal list is shown;
		// otherwise the vertical list is shown.
		boolean isHolizontal = isInHolizontalList(this.selectedType);

		buttonHolizontal.setSelected(isHolizontal);
		populateList(isHolizontal);

		DensityScreenScale scale = new DensityScreenScale(this);
		scale.fitImageDefault(backArrow);

	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putInt(KEY_SELECTED_TYPE, selectedType);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		EventLogSender.logPlainEvent(this, "L_\u30b9\u30bf\u30f3\u30d7\u578b\u5909\u66f4\u753b\u9762");
	}

	private static class StampTypeClickListener implements View.OnClickListener
	{
		private final WeakReference<CardEditStampTypeActivity> activityRef;

		StampTypeClickListener(CardEditStampTypeActivity activity)
		{
			activityRef = new WeakReference<CardEditStampTypeActivity>(activity);
		}

		/**
		 * Adds lock key 1 so no later tap or selection can act while the slide-out runs. It then
		 * reports RESULT_CANCELED with no data.
		 */
		private void cancelFromBackButton()
		{
			CardEditStampTypeActivity activity = activityRef.get();
			activity.actionGate.addLockKey(1);
			EventLogSender.logEventWithSuffix(activity, "L_\u30b9\u30bf\u30f3\u30d7\u578b\u5909\u66f4\u753b\u9762",
				"L_00_\u9589\u3058\u308b");
			activity.setResult(RESULT_CANCELED);
			ActivityTransitions.finishWithSlideTop(activity);
		}

		/**
		 * Same cancel flow as the back button, but with lock key 2, for the right-hand title views
		 * that onCreate hides.
		 */
		private void cancelFromRightButton()
		{
			CardEditStampTypeActivity activity = activityRef.get();
			activity.actionGate.addLockKey(2);
			EventLogSender.logEventWithSuffix(activity, "L_\u30b9\u30bf\u30f3\u30d7\u578b\u5909\u66f4\u753b\u9762",
				"L_00_\u9589\u3058\u308b");
			activity.setResult(RESULT_CANCELED);
			ActivityTransitions.finishWithSlideTop(activity);
		}

		private void toggleDirection(View button)
		{
			CardEditStampTypeActivity activity = activityRef.get();
			// The new orientation is the inverse of the button's current selected state.
			// Rebuilding the list keeps the check mark on selectedType if that type exists in the
			// new list.
			boolean isHolizontal = !button.isSelected();
			button.setSelected(isHolizontal);
			activity.populateList(isHolizontal);

			String value = isHolizontal ? "horizontal" : "vertical";
			EventLogSender.logSelectContent(activity, "stamp_edit_change_layout_direction", value);
		}

		@Override
		public void onClick(View view)
		{
			// Every route through this listener is skipped once any lock key is held.
			if (activityRef.get().actionGate.isLocked())
			{
				return;
			}
			switch (view.getId())
			{
			case R.id.button:
				toggleDirection(view);
				break;
			case R.id.image_title_back_arrow:
			case R.id.layout_title_back:
			case R.id.text_title_back:
				cancelFromBackButton();
				break;
			case R.id.image_title_right:
			case R.id.layout_title_right:
			case R.id.text_title_right:
				cancelFromRightButton();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Converts each horizontal entry name to its number with getNoFromName and compares it.
	 * Returns false when the list is empty or nothing matches.
	 */
	private boolean isInHolizontalList(int checkType)
	{
		for (String typeString : stampList.horizontalList)
		{
			int type = AddressStampList.getNoFromName(typeString);
			if (type == checkType)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Builds a fresh adapter on every call, which is how the toggle swaps lists. The intent's
	 * "editStampItem" and stampParams are passed through to the adapter unchanged.
	 */
	private void populateList(boolean isHorizontal)
	{
		Context context = getApplicationContext();
		ListView listStampType = (ListView) findViewById(R.id.list_card_edit_stamp_type);
		List<StampTypeItem> itemList = buildItems(isHorizontal);
		CardEditStampItem editStampItem = getIntent().getParcelableExtra("editStampItem");

		StampTypeAdapter adapter = new StampTypeAdapter(context, listStampType, R.layout.list_select_album, itemList,
			editStampItem, stampParams);
		adapter.setListener(new TypeSelectListener(this));
		listStampType.setAdapter(adapter);
	}

	private List<StampTypeItem> buildItems(boolean isHorizontal)
	{
		List<StampTypeItem> itemList = new ArrayList<StampTypeItem>();

		// Items keep the order of the source list. A row is checked when its number equals
		// selectedType.
		for (String typeString : isHorizontal ? stampList.horizontalList : stampList.verticalList)
		{

			int type = AddressStampList.getNoFromName(typeString);
			StampTypeItem item = new StampTypeItem(type, isHorizontal);
			if (type == this.selectedType)
			{
				item.checked = true;
			}
			itemList.add(item);
		}
		return itemList;
	}

	@SuppressWarnings("synthetic-access")
	private static class TypeSelectListener implements StampTypeAdapter.OnStampSelectedListener
	{
		private final WeakReference<CardEditStampTypeActivity> activityRef;

		TypeSelectListener(CardEditStampTypeActivity activity)
		{
			activityRef = new WeakReference<CardEditStampTypeActivity>(activity);
		}

		@Override
		public void onStampSelected(int position, StampTypeItem item, boolean isEdited)
		{
			CardEditStampTypeActivity activity = activityRef.get();
			// Selection is ignored once a cancel or an earlier selection has locked the gate.
			// Adding key 0 right after the check blocks a second tap during the slide-out.
			if (activity.actionGate.isLocked())
			{
				return;
			}
			activity.actionGate.addLockKey(0);
			EventLogSender.logSelectContentTyped(activity, "L_\u30b9\u30bf\u30f3\u30d7\u578b\u5909\u66f4\u753b\u9762",
				"L_01_\u578b\u9078\u629e", "type_" + item.type);
			// Looks up stampParams.items using the type number as the key, to log that stamp's
			// title.
			EventLogSender.logSelectContent(activity, "stamp_edit_change_layout", activity.stampParams.items.get(item.type).title);
			activity.selectedType = item.type;
			Intent resultIntent = new Intent();
			resultIntent.putExtra("selectedType", activity.selectedType);
			activity.setResult(RESULT_OK, resultIntent);
			ActivityTransitions.finishWithSlideTop(activity);
		}
	}

}
