/*
 * Shows a form for a card address stamp, with postal code, phone, address and name fields, and
 * returns the entered values to the calling screen as a CardEditStampItem. onCreate builds the
 * screen and attaches one shared NavigationClickListener plus focus and text watchers. The focus
 * listener and the previous/next handlers keep the two navigation buttons in step with the focused
 * field's position in the base layout's forward focus order. Postal code lookup runs as an
 * asynchronous Retrofit call that fills the address field. The loadingIndicator lock keys make
 * clicks be ignored while a search, a confirm dialog or the closing transition is pending.
 */
package jp.co.pridavia.yearcard.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import io.fogl.nenga.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import jp.co.pridavia.yearcard.AddressLabelItem;
import jp.co.pridavia.yearcard.CardEditStampItem;
import jp.co.pridavia.yearcard.CardStampItem;
import jp.co.pridavia.yearcard.api.PostalCodeApiService;
import jp.co.pridavia.yearcard.api.data.AddressResult;
import jp.co.pridavia.yearcard.graphics.ColorUtils;
import jp.co.pridavia.yearcard.graphics.FontManager;
import jp.co.pridavia.yearcard.graphics.drawable.TextDrawable;
import jp.co.pridavia.yearcard.jsondata.bean.TextColorList;
import jp.co.pridavia.yearcard.jsondata.bean.TextFontList;
import jp.co.pridavia.yearcard.jsonutil.template.ParameterLoader;
import jp.co.pridavia.yearcard.log.EventLogSender;
import jp.co.pridavia.yearcard.view.DensityScreenScale;
import jp.co.pridavia.yearcard.view.DrawTextView;
import jp.co.pridavia.yearcard.view.LayoutUtils;
import jp.co.pridavia.yearcard.view.LockKeyManager;
import jp.co.pridavia.yearcard.view.TextColorTouchListener;
import jp.co.pridavia.yearcard.view.TitleBarHelper;
import jp.co.pridavia.yearcard.view.ViewScaler;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * 住所スタンプの入力画面のアクティビティクラス
 */
public class AddressEditActivity extends BaseActivity {

	private static final String TAG = AddressEditActivity.class.getSimpleName();

	/**
	 * Holds lock keys 1 (back), 2 (confirm) and 3 (address search);
	 * NavigationClickListener.onClick drops every click while any key is held.
	 */
	private LockKeyManager loadingIndicator = null;

	/**
	 * Single-line variant of buildLayerBackground: no top padding and a one-line text layer, used
	 * for the postal code and phone fields.
	 */
	private Drawable buildSimpleBackground(String now, int color, boolean padding) {
		return buildLayerBackground(now, color, false, 1, padding);
	}

	/**
	 * Stacks an empty base layer, an inset filled rectangle and, when padding is true, a
	 * TextDrawable that draws `now` in `color`. The text watchers pass padding=false to drop the
	 * text layer once a field has content. shadow adds top padding and text-height sizing, and
	 * numHint limits the drawn lines.
	 */
	private Drawable buildLayerBackground(String now, int color, boolean shadow, int numHint, boolean padding) {
		Context context = getApplicationContext();
		Resources resources = context.getResources();
		final DensityScreenScale scale = new DensityScreenScale(context);

		// 0.0027777778 is 3/1080; the scaler converts it to pixels, and it becomes the inset on
		// every side of the filled layer.
		int shadowRadius = scale.toPixelsWidth(0.0027777778f);

		// The array length must match the layers filled below: two without the text layer, three
		// with it.
		Drawable layerList[];
		if (padding)
			layerList = new Drawable[3];
		else
			layerList = new Drawable[2];

		// Left with no colour, so the border inset around layer 1 shows whatever lies behind the
		// view.
		GradientDrawable spaceDrawable = new GradientDrawable();
		layerList[0] = spaceDrawable;

		GradientDrawable shadowDrawable = new GradientDrawable();
        int backgroundColor = resources.getColor(R.color.address_edit_edit_text_back);
		shadowDrawable.setColor(backgroundColor);
		layerList[1] = shadowDrawable;

		// Start padding is 6/1080 of the scale so the drawn text lines up with the EditText's own
		// left margin for an empty field.
		if (padding) {
			TextDrawable textDrawable = new TextDrawable(context, now, color);
			textDrawable.setPaddingStart(scale.toPixelsWidth(0.0055555557f));
			if (shadow) {
				textDrawable.setPaddingTop(scale.toPixelsWidth(0.0055555557f));
			}
			textDrawable.setMaxLines(numHint);
			textDrawable.setUseTextHeight(shadow);
			layerList[2] = textDrawable;
		}

		// Layer 0 and the text layer cover the full bounds; only the filled layer is inset,
		// leaving a 3/1080 border.
		LayerDrawable layerDrawable = new LayerDrawable(layerList);
		layerDrawable.setLayerInset(0, 0, 0, 0, 0);
		layerDrawable.setLayerInset(1, shadowRadius, shadowRadius, shadowRadius, shadowRadius);
		if (padding)
			layerDrawable.setLayerInset(2, 0, 0, 0, 0);
		return layerDrawable;
	}

	/**
	 * Element order matters: setNavButtonsEnabled casts index 1 to TextView, so the TextView must
	 * stay second.
	 */
	private View[] getNextButtonViews() {
		View nextViews[] = new View[]{
				(LinearLayout) findViewById(R.id.layout_address_edit_input_next),
				(TextView) findViewById(R.id.text_address_edit_input_next)};
		return nextViews;
	}

	/**
	 * 現在入力されている郵便番号を取得する
	 */
	private String getZipCodeInput() {
		final EditText zipCodeEditText = (EditText) findViewById(R.id.text_address_edit_zip_code);
		// Hyphens are removed so that "123-4567" is checked and searched as "1234567".
		return zipCodeEditText.getText().toString().replace("-", "");
	}

	private View[] getPrevButtonViews() {
		View prevViews[] = new View[]{
				(LinearLayout) findViewById(R.id.layout_address_edit_input_prev),
				(TextView) findViewById(R.id.text_address_edit_input_prev)};
		return prevViews;
	}

	/**
	 * キーボードを非表示にする
	 */
	private void hideKeyboard() {
		final EditText zipCodeEditText = (EditText) findViewById(R.id.text_address_edit_zip_code);
		final EditText telNumberEditText = (EditText) findViewById(R.id.text_address_edit_tel_number);
		final EditText addressEditText = (EditText) findViewById(R.id.text_address_edit_address);
		final EditText nameEditText = (EditText) findViewById(R.id.text_address_edit_name);

		// Only the focused field's window token is used; if none of the four fields has focus, the
		// keyboard is left alone.
		IBinder binder = null;
		if (zipCodeEditText.isFocused()) {
			binder = zipCodeEditText.getWindowToken();
		} else if (telNumberEditText.isFocused()) {
			binder = telNumberEditText.getWindowToken();
		} else if (addressEditText.isFocused()) {
			binder = addressEditText.getWindowToken();
		} else if (nameEditText.isFocused()) {
			binder = nameEditText.getWindowToken();
		}

		if (binder != null) {
			InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			manager.hideSoftInputFromWindow(binder, InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/**
	 * Intentから値を設定する
	 */
	private void fillFromIntent() {
		Intent intent = getIntent();
		// When the caller supplied an existing stamp, the four fields are prefilled from it; a new
		// stamp leaves them as laid out.
		final AddressLabelItem item = intent.getParcelableExtra("cardStampItem");
		if (item != null) {
			final EditText zipCodeEditText = (EditText) findViewById(R.id.text_address_edit_zip_code);
			final EditText telNumberEditText = (EditText) findViewById(R.id.text_address_edit_tel_number);
			final EditText addressEditText = (EditText) findViewById(R.id.text_address_edit_address);
			final EditText nameEditText = (EditText) findViewById(R.id.text_address_edit_name);

			zipCodeEditText.setText(item.getZipCode());
			telNumberEditText.setText(item.getTelNumber());
			addressEditText.setText(item.getAddress());
			nameEditText.setText(item.getName());
		}
	}

	/**
	 * 前後の入力項目用ボタンの有効設定
	 * @param views 表示部
	 * @param enabled 有効か
	 */
	private void setNavButtonsEnabled(View[] views, boolean enabled) {
		// Disabled buttons are also made unclickable and drawn at half opacity, so a disabled
		// button cannot trigger navigation.
		for (int i = 0; i < views.length; i++) {
			View view = views[i];

			view.setEnabled(enabled);
			view.setClickable(enabled);
			view.setAlpha(enabled ? 1.0f : 0.5f);
			// Index 1 is the TextView from getPrevButtonViews/getNextButtonViews; its colour
			// switches between the selected and not-selected colours.
			if (i == 1) {
				((TextView) view).setTextColor(getResources().getColor(enabled ? R.color.text_edit_selected_color : R.color.text_edit_not_selected_color));
			}
		}
	}

	/**
	 * メッセージ表示
	 * @param id 表示するメッセージのリソースID
	 */
	private void showMessageById(int id) {
		String message = getString(id);
		showMessageDialog(message);
	}

	/**
	 * メッセージ表示
	 */
	private void showMessageDialog(String message) {
		// The dialog cannot be dismissed by back or outside touch; only OK closes it.
		AlertDialog.Builder builder = createDialogBuilder();
		builder.setMessage(message);
		builder.setPositiveButton(R.string.common_ok, null);
		builder.setCancelable(false);
		builder.show();
	}

	/**
	 * 住所の結果を住所フィールドへ書き込む
	 */
	private void fillAddress(AddressResult.Address address) {
		// Only the address text is written, so the name, phone and postal code fields keep
		// whatever the user typed.
		final EditText addressEditText = (EditText) findViewById(R.id.text_address_edit_address);
		addressEditText.setText(address.getAddress());
	}

	/**
	 * 郵便番号のチェックを行う
	 *
	 * @param zipCodeInput 検証する郵便番号の文字列
	 * @return true, 7桁の数字の場合
	 */
	private boolean validatePostalCode(String zipCodeInput) {
		// Length is checked first, so "12345" gets the length message while "123456a" passes this
		// check and gets the format message.
		if (zipCodeInput.length() != 7) {
			showMessageById(R.string.message_postal_code_length_error);
			return false;
		}
		if (!zipCodeInput.matches("[0-9]{7}")) {
			showMessageById(R.string.message_postal_code_format_error);
			return false;
		}

		return true;
	}

	/**
	 * Gathers the four field texts into a new stamp item. stampIdentifier is left null and the
	 * layout values depend on whether the screen was opened for a new stamp or an existing one.
	 */
	CardEditStampItem buildCardStampItem() {
		final EditText zipCodeEditText = (EditText) findViewById(R.id.text_address_edit_zip_code);
		final EditText telNumberEditText = (EditText) findViewById(R.id.text_address_edit_tel_number);
		final EditText addressEditText = (EditText) findViewById(R.id.text_address_edit_address);
		final EditText nameEditText = (EditText) findViewById(R.id.text_address_edit_name);

		final Intent sourceIntent = getIntent();
		final AddressLabelItem sourceItem = sourceIntent.getParcelableExtra("cardStampItem");

		CardEditStampItem input = new CardEditStampItem();
		input.stampIdentifier = null;
		input.address = addressEditText.getText().toString();
		input.name = nameEditText.getText().toString();
		input.telNumber = telNumberEditText.getText().toString();
		input.zipCode = zipCodeEditText.getText().toString();
		// In this method the existing-stamp branch copies only position, type, alpha and scale;
		// fontName, colour and shadow are set only for a new stamp.
		if (sourceItem == null) {
			// 新規作成の場合はテキストスタンプのパラメーターから情報を作成
			final TextFontList textFontList = ParameterLoader.getTextFontList(this);
			final TextColorList textColorList = ParameterLoader.getTextColorList(this);
			Resources resources = getApplicationContext().getResources();
			int cardWidth = resources.getInteger(R.integer.common_template_width_px);
			int cardHeight = resources.getInteger(R.integer.common_template_height_px);

			// Integer division centres the stamp on the template; for example, a width of 1000
			// gives centerX 500 and a width of 1001 also gives 500.
			input.centerX = cardWidth / 2;
			input.centerY = cardHeight / 2;
			input.type = CardStampItem.DEFAULT_TYPE;
			input.alpha = CardStampItem.DEFAULT_ALPHA;
			input.scale = CardStampItem.DEFAULT_SCALE;
			input.shadow = 0.0;
			// 選択の一番目
			input.fontName = textFontList.getTextFonts().get(0).fontName;
			// Takes the first entry of each parameter list, so each list must contain at least one
			// element.
			input.setColor(textColorList.getColorList().get(0));
		} else {
			// 引数がある場合は引数の情報を元に作成
			input.centerX = sourceItem.getCenterX();
			input.centerY = sourceItem.getCenterY();
			input.type = sourceItem.getType();
			input.alpha = sourceItem.getAlpha();
			input.scale = sourceItem.getScale();
		}

		return input;
	}

	/**
	 * Returns the focused view's position in the base layout's forward focus order, or -1 when
	 * nothing is focused or the focused view is outside that layout.
	 */
	int getFocusedIndex() {
		final View focusView = getCurrentFocus();
		if (focusView != null) {
			final RelativeLayout RelativeLayout = (RelativeLayout) findViewById(R.id.layout_address_edit_view_base);
			final ArrayList<View> focusables = RelativeLayout.getFocusables(View.FOCUS_FORWARD);
			return focusables.indexOf(focusView);
		}
		return -1;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must run before setContentView, because window features cannot be requested after
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_address_edit);

		Window window = getWindow();
		// Keeps the soft keyboard shown and resizes the layout above it, so the controller bar
		// with previous/next/search stays visible.
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE|WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		final View rootView = window.getDecorView();
		getIntent();
		Context context = getApplicationContext();
		Resources resources = context.getResources();

		TitleBarHelper.layoutTitleBar(context, rootView);

		LinearLayout backLayout = TitleBarHelper.getBackLayout(rootView);
		ImageView backArrow = TitleBarHelper.getBackArrow(rootView);
		TextView backText = TitleBarHelper.getBackText(rootView);
		TextView titleText = TitleBarHelper.getTitleText(rootView);
		LinearLayout rightLayout = TitleBarHelper.getRightLayout(rootView);
		TitleBarHelper.getRightImage(rootView);
		TextView rightText = TitleBarHelper.getRightText(rootView);

		final RelativeLayout viewBackLayout = (RelativeLayout) findViewById(R.id.layout_address_edit_view_back);
		final RelativeLayout viewBaseLayout = (RelativeLayout) findViewById(R.id.layout_address_edit_view_base);
		final View viewBaseShadow = findViewById(R.id.view_address_edit_view_base_shadow);
        final FrameLayout zipCodeLayout = (FrameLayout) findViewById(R.id.layout_address_edit_zip_code);
        final EditText zipCodeEditText = (EditText) findViewById(R.id.text_address_edit_zip_code);
        final FrameLayout telNumberLayout = (FrameLayout) findViewById(R.id.layout_address_edit_tel_number);
        final EditText telNumberEditText = (EditText) findViewById(R.id.text_address_edit_tel_number);
        final FrameLayout addressLayout = (FrameLayout) findViewById(R.id.layout_address_edit_address);
        final EditText addressEditText = (EditText) findViewById(R.id.text_address_edit_address);
        final FrameLayout nameLayout = (FrameLayout) findViewById(R.id.layout_address_edit_name);
        final EditText nameEditText = (EditText) findViewById(R.id.text_address_edit_name);
		final DrawTextView messageTextView = (DrawTextView) findViewById(R.id.text_address_edit_message);
		final RelativeLayout controllerLayout = (RelativeLayout) findViewById(R.id.layout_address_edit_controller);

		final LinearLayout prevLayout = (LinearLayout) findViewById(R.id.layout_address_edit_input_prev);
		final TextView prevTextView = (TextView) findViewById(R.id.text_address_edit_input_prev);
		final LinearLayout nextLayout = (LinearLayout) findViewById(R.id.layout_address_edit_input_next);
		final TextView nextTextView = (TextView) findViewById(R.id.text_address_edit_input_next);
		final FrameLayout searchLayout = (FrameLayout) findViewById(R.id.layout_address_search);
		final TextView searchTextView = (TextView) findViewById(R.id.text_address_search);

		{
			// Pressed text is drawn in the selected colour at 70% alpha; each listener is set on
			// both the layout and its text so a touch on either gives the same feedback.
			int translucentColor = ColorUtils.withAlpha(context.getResources().getColor(R.color.text_edit_selected_color), 0.7f);

			TextColorTouchListener prevListener = new TextColorTouchListener(context, null,
					prevTextView, context.getResources().getColor(R.color.text_edit_selected_color));
			prevListener.setPressedTextColor(translucentColor);
			prevLayout.setOnTouchListener(prevListener);
			prevTextView.setOnTouchListener(prevListener);

			TextColorTouchListener nextListener = new TextColorTouchListener(context, null,
					nextTextView, context.getResources().getColor(R.color.text_edit_selected_color));
			nextListener.setPressedTextColor(translucentColor);
			nextLayout.setOnTouchListener(nextListener);
			nextTextView.setOnTouchListener(nextListener);

			TextColorTouchListener searchListener = new TextColorTouchListener(context, null,
					searchTextView, context.getResources().getColor(R.color.text_edit_selected_color));
			searchListener.setPressedTextColor(translucentColor);
			searchLayout.setOnTouchListener(searchListener);
			searchTextView.setOnTouchListener(searchListener);
		}

        // OnClickLister
        final NavigationClickListener navigationClickListener = new NavigationClickListener(this);
		// One listener serves every button and tells them apart by view id in onClick.
		TitleBarHelper.setRightClickListener(rootView, navigationClickListener);
        backLayout.setOnClickListener(navigationClickListener);
        backArrow.setOnClickListener(navigationClickListener);
        backText.setOnClickListener(navigationClickListener);
		prevLayout.setOnClickListener(navigationClickListener);
		prevTextView.setOnClickListener(navigationClickListener);
		nextLayout.setOnClickListener(navigationClickListener);
		nextTextView.setOnClickListener(navigationClickListener);
		searchLayout.setOnClickListener(navigationClickListener);
		searchTextView.setOnClickListener(navigationClickListener);

		{
			// EditText変更Listener
			zipCodeEditText.addTextChangedListener(new ZipCodeTextWatcher(this, zipCodeLayout));
			// The postal code and phone watchers swap the field background between the hint and a
			// fixed prefix; the address and name watchers only toggle the hint, with 3 and 4 as
			// the line limits.
			telNumberEditText.addTextChangedListener(new TelNumberTextWatcher(this, telNumberLayout));
			// The last argument matches the numHint used for the initial address background below,
			// so the hint layout stays the same after clearing the field.
			addressEditText.addTextChangedListener(new AddressFieldTextWatcher(this, addressLayout, false, 3));
			nameEditText.addTextChangedListener(new AddressFieldTextWatcher(this, nameLayout, false, 4));
			final FocusNavigationListener focusNavigationListener = new FocusNavigationListener(this);
			zipCodeEditText.setOnFocusChangeListener(focusNavigationListener);
			telNumberEditText.setOnFocusChangeListener(focusNavigationListener);
			addressEditText.setOnFocusChangeListener(focusNavigationListener);
			nameEditText.setOnFocusChangeListener(focusNavigationListener);
		}

		// The restored value can be -1 when nothing had focus at save time; that case skips the
		// focus setup below.
		int focusIndex = savedInstanceState == null ? 0 : savedInstanceState.getInt("focusedEditTextIndex", 0);

		// A new LockKeyManager per onCreate means no lock survives a recreation of the activity.
		loadingIndicator = new LockKeyManager();

		// ヘッダー
		backText.setText(R.string.common_title_back_to);
		titleText.setText(R.string.address_edit_title);
		titleText.setVisibility(View.VISIBLE);
		rightText.setText(R.string.common_done);
		rightLayout.setVisibility(View.VISIBLE);

        // EditText
		int color = resources.getColor(R.color.address_edit_example_text_color);
		String addressText = getString(R.string.card_edit_address_hint_address);
		String nameText = getString(R.string.card_edit_address_hint_name);
		String zipCodeText = getString(R.string.card_edit_address_hint_zip_code);
		String telNumberText = getString(R.string.card_edit_address_hint_tel);
		{
			// Each layout's tag stores its hint text; the text watchers read it back to redraw the
			// empty-state background.
			zipCodeLayout.setTag(zipCodeText);
			zipCodeLayout.setBackground(buildSimpleBackground(zipCodeText, color, true));

			telNumberLayout.setTag(telNumberText);
			telNumberLayout.setBackground(buildSimpleBackground(telNumberText, color, true));

			addressLayout.setTag(addressText);
			addressLayout.setBackground(buildLayerBackground(addressText, color, false, 3, true));

			nameLayout.setTag(nameText);
			nameLayout.setBackground(buildLayerBackground(nameText, color, false, 4, true));
		}
        // 全体のバックシャドウ
		LayoutUtils.setBackgroundWithPadding(viewBaseShadow, context, 6, 0, 3, 5, 0x80, Color.WHITE);

		// Runs after the text watchers are attached, so prefilled text triggers them and swaps the
		// hint backgrounds for the filled-state ones.
		fillFromIntent();

		// 最初のItemへのフォーカスを設定
		if (focusIndex != -1) {
			// The saved index is used directly as a list position, so it must be within the
			// current forward focusables.
			ArrayList<View> items = viewBaseLayout.getFocusables(View.FOCUS_FORWARD);
			items.get(focusIndex).requestFocus();
			View prev[] = getPrevButtonViews();
			View next[] = getNextButtonViews();

			if(focusIndex == 0) {
				setNavButtonsEnabled(prev, false);
			} else {
				setNavButtonsEnabled(prev, true);
			}

			// For example, with four focusables and a restored index of 3, previous is enabled and
			// next is disabled; index 0 does the reverse.
			if (focusIndex == items.size() - 1) {
				setNavButtonsEnabled(next, false);
			} else {
				setNavButtonsEnabled(next, true);
			}
		}

		// メッセージ枠
		final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		final Display display = wm.getDefaultDisplay();
		final Point size = new Point();
		display.getSize(size);

		DensityScreenScale scaler = new DensityScreenScale(context);
		Typeface font = FontManager.getTypeface(context, "db");
		String text = resources.getString(R.string.address_edit_message);

		// 0.027777778 is 30/1080; the same size is used both to measure the message and to draw
		// it.
		float addressEditTextTextSize = scaler.toPixelsWidth(0.027777778f);
		// The message bounds are measured at the display width, and the view is then sized to the
		// rounded width and height.
		RectF textRect = DrawTextView.measureTextBounds(text,
				font, addressEditTextTextSize, size.x, 1.0f, true);

		messageTextView.setText(text);
		messageTextView.setTypeface(font);
		messageTextView.setTextColor(resources.getColor(R.color.common_text_red));

		// These negative margins, in 1080ths, let the shadow view extend past the base layout on
		// every side, by most at the bottom.
		float baseMarginLeft = -6 / 1080f;
		float baseMarginTop = -3 / 1080f;
		float baseMarginRight = -6 / 1080f;
		float baseMarginBottom = -9 / 1080f;
		scaler.setMarginsScaled(viewBaseShadow, baseMarginLeft, baseMarginTop, baseMarginRight, baseMarginBottom);
		// 0.5555556 is 600/1080 of the scaler's unit.
		scaler.setHeightScaled(viewBackLayout, 0.5555556f);

		messageTextView.setTextSize(addressEditTextTextSize);
        LayoutUtils.setLayoutSize(messageTextView, Math.round(textRect.width()), Math.round(textRect.height()));
        scaler.setBottomMarginScaled(messageTextView, 0.008333334f);

		// コントローラー
		scaler.setHeightScaled(controllerLayout, 0.125f);
		// Margins are 27/1080 for the two layouts and 9/1080 between the previous arrow and its
		// text; the three button texts share one 33/1080 size.
		scaler.setLeftMarginScaled(prevLayout, 0.025f);
		scaler.setLeftMarginScaled(prevTextView, 0.008333334f);
		scaler.setLeftMarginScaled(nextLayout, 0.025f);

		scaler.setTextSizeByWidth(prevTextView, 0.030555556f);
		scaler.setTextSizeByWidth(nextTextView, 0.030555556f);
		scaler.setTextSizeByWidth(searchTextView, 0.030555556f);
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// Stores -1 when no field is focused, which onCreate reads as "do not restore focus".
		savedInstanceState.putInt("focusedEditTextIndex", getFocusedIndex());
	}

	@Override
	protected void onStart() {
		super.onStart();

		Intent intent = getIntent();
		AddressLabelItem item = intent.getParcelableExtra("cardStampItem");

		// Logs a different screen event depending on whether the screen was opened for a new stamp
		// (no extra) or for editing one.
		if (item == null)
			EventLogSender.logPlainEvent(this, "I_\u4f4f\u6240\u30b9\u30bf\u30f3\u30d7\u4f5c\u6210\u753b\u9762");
		else
			EventLogSender.logPlainEvent(this, "K_\u4f4f\u6240\u30b9\u30bf\u30f3\u30d7\u7de8\u96c6\u753b\u9762");
	}

	/**
	 * On focus gain, disables previous for the first focusable and next for the last, and enables
	 * them otherwise. It holds the activity weakly, and runs for all four EditTexts.
	 */
	public static class FocusNavigationListener implements View.OnFocusChangeListener {
		private final WeakReference<AddressEditActivity> activityRef;

		FocusNavigationListener(AddressEditActivity activity) {
			activityRef = new WeakReference<>(activity);
		}

		/**
		 * Losing focus does nothing; the field that gains focus updates the buttons instead.
		 */
		@Override
		public void onFocusChange(View v, boolean b) {
			if (b) {
				AddressEditActivity activity = activityRef.get();
				RelativeLayout RelativeLayout = (RelativeLayout) activity.findViewById(R.id.layout_address_edit_view_base);
				View prev[] = activity.getPrevButtonViews();
				View next[] = activity.getNextButtonViews();
				ArrayList<View> items = RelativeLayout.getFocusables(View.FOCUS_FORWARD);
				int index = items.indexOf(v);

				if(index == 0) {
					activity.setNavButtonsEnabled(prev, false);
				} else {
					activity.setNavButtonsEnabled(prev, true);
				}

				if (index == items.size() - 1) {
					activity.setNavButtonsEnabled(next, false);
				} else {
					activity.setNavButtonsEnabled(next, true);
				}
			}
		}
	}

	/**
	 * When the phone field is empty, redraws its hint in the example colour; when it has text,
	 * draws the phone prefix string in black and shifts the EditText right to leave room for that
	 * prefix.
	 */
	public static class TelNumberTextWatcher implements TextWatcher {
		private final WeakReference<AddressEditActivity> activityRef;
		private final WeakReference<View> viewRef;

		TelNumberTextWatcher(AddressEditActivity activity, View view) {
			activityRef = new WeakReference<>(activity);
			viewRef = new WeakReference<>(view);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			AddressEditActivity activity = activityRef.get();
			Context context = activity.getApplicationContext();
			Resources resources = activity.getResources();
			String prefix = resources.getString(R.string.address_edit_prefix_tel_number);
			int color = resources.getColor(R.color.address_edit_example_text_color);
			View view = viewRef.get();
			if (activity != null && view != null) {
				EditText editText = (EditText) activity.findViewById(R.id.text_address_edit_tel_number);
				ViewScaler scaler = new DensityScreenScale(context);
				// An empty field uses the 6/1080 margin that matches the hint's start padding in
				// buildLayerBackground.
				if (s.length() == 0) {
					view.setBackground(activity.buildSimpleBackground((String) view.getTag(), color, true));
					scaler.setLeftMarginScaled(editText, 0.0055555557f);
				} else {
					view.setBackground(activity.buildSimpleBackground(prefix, Color.BLACK, true));
					// 0.083333336 is 90/1080, the space left for the phone prefix.
					scaler.setLeftMarginScaled(editText, 0.083333336f);
				}
			}
		}
	}

	/**
	 * Works like TelNumberTextWatcher for the postal code field, with the postal code prefix and a
	 * 48/1080 (0.044444446) margin when text is present.
	 */
	public static class ZipCodeTextWatcher implements TextWatcher {
		private final WeakReference<AddressEditActivity> activityRef;
		private final WeakReference<View> viewRef;

		ZipCodeTextWatcher(AddressEditActivity activity, View view) {
			activityRef = new WeakReference<>(activity);
			viewRef = new WeakReference<>(view);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			AddressEditActivity activity = activityRef.get();
			Context context = activity.getApplicationContext();
			Resources resources = activity.getResources();
			String prefix = resources.getString(R.string.address_edit_prefix_zip_code);
			int color = resources.getColor(R.color.address_edit_example_text_color);
			View view = viewRef.get();
			if (activity != null && view != null) {
				EditText editText = (EditText) activity.findViewById(R.id.text_address_edit_zip_code);
				ViewScaler scaler = new DensityScreenScale(context);
				if (s.length() == 0) {
					view.setBackground(activity.buildSimpleBackground((String) view.getTag(), color, true));
					scaler.setLeftMarginScaled(editText, 0.0055555557f);
				} else {
					view.setBackground(activity.buildSimpleBackground(prefix, Color.BLACK, true));
					scaler.setLeftMarginScaled(editText, 0.044444446f);
				}
			}
		}
	}

	/**
	 * Shows the stored hint only while the field is empty; with any text, the background keeps
	 * just the filled rectangle. shadow and textIndex are passed straight to buildLayerBackground.
	 */
	public static class AddressFieldTextWatcher implements TextWatcher {
		private final WeakReference<AddressEditActivity> activityRef;
		private final WeakReference<View> viewRef;
		private final boolean shadow;
		private final int textIndex;

		AddressFieldTextWatcher(AddressEditActivity activity, View view, boolean shadow, int textIndex) {
			activityRef = new WeakReference<>(activity);
			viewRef = new WeakReference<>(view);
			this.shadow = shadow;
			this.textIndex = textIndex;
		}

		@Override
		public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
		}

		@Override
		public void onTextChanged(CharSequence charSequence, int x, int y, int i2) {
		}

		@Override
		public void afterTextChanged(Editable editable) {
			AddressEditActivity activity = activityRef.get();
			Resources resources = activity.getResources();
			int color = resources.getColor(R.color.address_edit_example_text_color);
			View view = viewRef.get();
			if (activity != null && view != null) {
				// Both branches pass the tag text, but the false padding argument omits the text
				// layer, so the hint is not drawn.
				if (editable.length() == 0) {
					view.setBackground(activity.buildLayerBackground((String) view.getTag(), color, shadow, textIndex, true));
				} else {
					view.setBackground(activity.buildLayerBackground((String) view.getTag(), color, shadow, textIndex, false));
				}
			}
		}
	}

	/**
	 * Handles every button on the screen. Clicks are dispatched by view id, and each action reads
	 * the activity from a weak reference.
	 */
	private static class NavigationClickListener implements View.OnClickListener {
		private final WeakReference<AddressEditActivity> activityRef;

		NavigationClickListener(AddressEditActivity activity) {
			activityRef = new WeakReference<>(activity);
		}

		/**
		 * Cancels the edit: holds lock 1 so no later click is handled, hides the keyboard, logs a
		 * back event for create or edit mode, and finishes with RESULT_CANCELED.
		 */
		private void onBackClicked() {
			AddressEditActivity activity = activityRef.get();
			final Intent sourceIntent = activity.getIntent();

			activity.loadingIndicator.addLockKey(1);
			activity.hideKeyboard();

			AddressLabelItem cardStampItem = sourceIntent.getParcelableExtra("cardStampItem");
			if (cardStampItem == null)
				EventLogSender.logEventWithSuffix(activity, "I_\u4f4f\u6240\u30b9\u30bf\u30f3\u30d7\u4f5c\u6210\u753b\u9762", "I_00_\u623b\u308b");
			else
				EventLogSender.logEventWithSuffix(activity, "K_\u4f4f\u6240\u30b9\u30bf\u30f3\u30d7\u7de8\u96c6\u753b\u9762", "K_00_\u623b\u308b");

			activity.setResult(RESULT_CANCELED);
			ActivityTransitions.finishWithSlideTop(activity);
		}

		/**
		 * Moves focus one step forward in the base layout's forward focus order and shows the
		 * keyboard for the new field. Nothing happens when focus is on the last field or outside
		 * the list.
		 */
		private void moveToNextField() {
			AddressEditActivity activity = activityRef.get();
			View view = activity.getCurrentFocus();
			if (view != null) {
				RelativeLayout baseView = (RelativeLayout) activity.findViewById(R.id.layout_address_edit_view_base);
				ArrayList<View> focusables = baseView.getFocusables(View.FOCUS_FORWARD);
				int index = focusables.indexOf(view);
				// For example, with four focusables and focus at index 2, focus moves to index 3
				// and next is disabled because index 3 is the last.
				if (index != -1 && index < focusables.size() - 1) {
					View nextView = focusables.get(index + 1);
					nextView.requestFocus();

					// 一番後ろに到達したら次へボタンを無効にする
					if (index + 1 == focusables.size() - 1) {
						// Previous is always enabled after a forward move, because the new index
						// is at least 1.
						View next[] = activity.getNextButtonViews();
						activity.setNavButtonsEnabled(next, false);
					}

					View prev[] = activity.getPrevButtonViews();
					activity.setNavButtonsEnabled(prev, true);

					InputMethodManager mgr = (InputMethodManager) activity.getSystemService(INPUT_METHOD_SERVICE);
					mgr.showSoftInput(nextView, InputMethodManager.SHOW_IMPLICIT);
				}
			}
		}

		/**
		 * Mirrors moveToNextField: steps focus back one position and does nothing at index 0 or
		 * when the focused view is not found (-1).
		 */
		private void moveToPrevField() {
			AddressEditActivity activity = activityRef.get();
			View view = activity.getCurrentFocus();
			if (view != null) {
				RelativeLayout baseView = (RelativeLayout) activity.findViewById(R.id.layout_address_edit_view_base);
				ArrayList<View> focusables = baseView.getFocusables(View.FOCUS_FORWARD);
				int index = focusables.indexOf(view);
				if (index > 0) {
					View prevView = focusables.get(index - 1);
					prevView.requestFocus();

					// 一番前に到達したら前へボタンを無効にする
					if (index - 1 == 0) {
						// Despite the local names, this disables the previous buttons once focus
						// reaches index 0, and the next line enables the next buttons.
						View next[] = activity.getPrevButtonViews();
						activity.setNavButtonsEnabled(next, false);
					}

					View prev[] = activity.getNextButtonViews();
					activity.setNavButtonsEnabled(prev, true);

					InputMethodManager mgr = (InputMethodManager) activity.getSystemService(INPUT_METHOD_SERVICE);
					mgr.showSoftInput(prevView, InputMethodManager.SHOW_IMPLICIT);
				}
			}
		}

		/**
		 * Validates the postal code (validation shows its own message on failure), holds lock 3,
		 * and queries the postal code web service asynchronously. Lock 3 is released in both
		 * callbacks, so the buttons work again after any outcome.
		 */
		private void searchAddress2() {
			final AddressEditActivity activity = activityRef.get();
			final String zipCodeNumber = activity.getZipCodeInput();
			if (!activity.validatePostalCode(zipCodeNumber))
				return;

			// Taken only after validation passes; an invalid code returns without locking.
			activity.loadingIndicator.addLockKey(3);

			final String baseUrl = "https://zipcloud.ibsnet.co.jp";
			// A new Retrofit client with a Gson converter is built for each search;
			// PostalCodeApiService defines the request for the code.
			Retrofit retrofit = new Retrofit.Builder()
					.baseUrl(baseUrl)
					.addConverterFactory(GsonConverterFactory.create())
					.build();

			PostalCodeApiService postalCodeApiService = retrofit.create(PostalCodeApiService.class);
			Call<AddressResult> call = postalCodeApiService.searchAddress(zipCodeNumber);
			// Retrofit on Android delivers these callbacks on the main thread, so they can update
			// the views and show dialogs directly.
			call.enqueue(new Callback<AddressResult>() {
				@Override
				public void onResponse(Call<AddressResult> call, Response<AddressResult> response) {
					activity.loadingIndicator.removeLockKey(3);
					AddressResult result = response.body();
					// An HTTP error carries no body; it ends as a failed call does.
					if (result == null) {
						activity.showMessageById(R.string.common_network_connect_failed_message);
						return;
					}
					// Checks the status field inside the body, not the HTTP status; any value
					// other than 200 shows the message from the service.
					if (result.status != 200) {
						// 200以外は失敗
						activity.showMessageDialog(result.message);
					} else {
						// A null result list means no match. The not-found text is used only when
						// the service sent no message; otherwise its message is shown. The first
						// address is written to the field.
						List<AddressResult.Address> addresses = result.results;
						if (addresses != null) {
							AddressResult.Address address = addresses.get(0);
							activity.fillAddress(address);
						} else if (result.message == null || result.message.length() == 0) {
							activity.showMessageById(R.string.message_not_find_address);
						} else {
							activity.showMessageDialog(result.message);
						}
					}
				}

				@Override
				public void onFailure(Call<AddressResult> call, Throwable throwable) {
					// Network or parsing failure: the lock is released before the generic
					// connection message is shown.
					activity.loadingIndicator.removeLockKey(3);
					throwable.printStackTrace();
					activity.showMessageById(R.string.common_network_connect_failed_message);
				}
			});
		}

		/**
		 * Finishes with RESULT_OK and a CardEditStampItem built from the fields, but only when
		 * both address and name are non-empty. Postal code and phone are not required here.
		 */
		private void confirmAddress() {
			AddressEditActivity activity = activityRef.get();
			Intent intent = activity.getIntent();
			// Lock 2 stays held while the required-field dialog is open and is released only by
			// its close button; on success it stays held as the activity finishes.
			activity.loadingIndicator.addLockKey(2);

			final EditText addressEditText = (EditText) activity.findViewById(R.id.text_address_edit_address);
			final EditText nameEditText = (EditText) activity.findViewById(R.id.text_address_edit_name);

			Intent sourceIntent = intent;
			AddressLabelItem sourceItem = sourceIntent.getParcelableExtra("cardStampItem");

			// 必須項目のチェック
			{
				// When both fields are empty, the logged missing item is the address, because
				// address is checked first.
				boolean hasError = false;
				boolean addressEmpty = addressEditText.getText().length() == 0;
				boolean nameEmpty = nameEditText.getText().length() == 0;
				if (addressEmpty || nameEmpty)
					hasError = true;

				if (hasError) {
					String errorItem = "";
					if (addressEmpty)
						errorItem = "住所";
					else
						errorItem = "氏名";

					if (sourceItem == null)
						EventLogSender.logSelectContentTyped(activity, "I_\u4f4f\u6240\u30b9\u30bf\u30f3\u30d7\u4f5c\u6210\u753b\u9762", "I_02_\u5fc5\u9808\u60c5\u5831_\u4e0d\u8db3", errorItem);
					else
						EventLogSender.logSelectContentTyped(activity, "K_\u4f4f\u6240\u30b9\u30bf\u30f3\u30d7\u7de8\u96c6\u753b\u9762", "K_02_\u5fc5\u9808\u60c5\u5831_\u4e0d\u8db3", errorItem);

					// The dialog cannot be cancelled, so the close button is the only path that
					// releases lock 2.
					AlertDialog.Builder builder = activity.createDialogBuilder();
					builder.setMessage(R.string.address_edit_required_message);
					builder.setPositiveButton(R.string.common_close, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							AddressEditActivity activity = activityRef.get();
							activity.loadingIndicator.removeLockKey(2);
						}
					});
					builder.setCancelable(false);
					builder.show();
					return;
				}
			}
			if (sourceItem == null)
				EventLogSender.logEventWithSuffix(activity, "I_\u4f4f\u6240\u30b9\u30bf\u30f3\u30d7\u4f5c\u6210\u753b\u9762", "I_01_\u6c7a\u5b9a");
			else
				EventLogSender.logEventWithSuffix(activity, "K_\u4f4f\u6240\u30b9\u30bf\u30f3\u30d7\u7de8\u96c6\u753b\u9762", "K_01_\u6c7a\u5b9a");

			activity.hideKeyboard();

			// The result is built before finishing, so it reads the fields' final text; the caller
			// receives it under the same "cardStampItem" key used for input.
			CardEditStampItem input = activity.buildCardStampItem();

			Intent resultIntent = new Intent();
			resultIntent.putExtra("cardStampItem", input);

			activity.setResult(RESULT_OK, resultIntent);
			ActivityTransitions.finishWithSlideTop(activity);
		}

		/**
		 * Ignores clicks while any lock key is held. It then maps the title back group to cancel,
		 * the title right group to confirm, and the controller buttons to previous, next and
		 * search; ids not listed here do nothing.
		 */
		@Override
		public void onClick(View view) {
			AddressEditActivity activity = activityRef.get();
			if(activity.loadingIndicator.isLocked())
				return;
			switch (view.getId()) {
				case R.id.layout_title_back:
				case R.id.image_title_back_arrow:
				case R.id.text_title_back:
					onBackClicked();
					break;

				case R.id.layout_title_right:
				case R.id.image_title_right:
				case R.id.text_title_right:
					confirmAddress();
					break;

				case R.id.layout_address_edit_input_next:
				case R.id.text_address_edit_input_next:
					moveToNextField();
					break;

				case R.id.layout_address_edit_input_prev:
				case R.id.text_address_edit_input_prev:
					moveToPrevField();
					break;

				case R.id.layout_address_search:
				case R.id.text_address_search:
					searchAddress2();
					break;
			}
		}
	}
}
