/*
 * The incoming text fills the edit field. The label index picks the font for the stock phrase
 * list, whose entries are turned into text/category pairs for a sticky-header list. Done returns
 * the field's text and the index; cancel, back and every other click go through onBackPressed and
 * return only the index.
 */
package jp.co.pridavia.yearcard.activity;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import io.fogl.nenga.R;

import java.util.ArrayList;
import java.util.List;

import jp.co.pridavia.yearcard.CardEditLabelItem;
import jp.co.pridavia.yearcard.graphics.FontManager;
import jp.co.pridavia.yearcard.jsondata.bean.TextList;
import jp.co.pridavia.yearcard.view.TitleBarHelper;
import jp.co.pridavia.yearcard.widget.StereotypeListAdapter;
import jp.co.pridavia.yearcard.widget.StringPair;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * テキストの編集画面。入力したテキストを "text" で返す。
 * "labelItemIndex" は受け取った値をそのまま返す(-1 は新しいラベル)。
 * 定型文を選ぶと入力欄のテキストがその文に置き換わる。
 */
public class TextEditActivity extends BaseActivity implements View.OnClickListener {

    private EditText editText;

    private int labelItemIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_text_edit);

        View rootView = getWindow().getDecorView();
        Intent intent = getIntent();
        // Defaults to -1 when the extra is absent, which treats the edit as a new label and skips
        // reading editLabelItems.
        labelItemIndex = intent.getIntExtra("labelItemIndex", -1);

        // タイトルを設定
        TitleBarHelper.layoutTitleBar(getApplicationContext(), rootView);
        TitleBarHelper.getBackText(rootView).setText(R.string.common_cancel);
        TitleBarHelper.getTitleText(rootView).setText(R.string.card_edit_title_text_edit);
        TitleBarHelper.getRightText(rootView).setText(R.string.common_done);
        TitleBarHelper.setBackClickListener(rootView, this);
        TitleBarHelper.setRightClickListener(rootView, this);

        editText = (EditText) findViewById(R.id.text_text_edit);
        editText.setText(intent.getStringExtra("text"));

        // 定型文は編集中のラベルのフォントで表示する。新しいラベルは既定のフォント
        ArrayList<CardEditLabelItem> labelItems = intent.getParcelableArrayListExtra("editLabelItems");
        // For an index of 0 or more, the "editLabelItems" extra must be present and contain that
        // index, or this line fails.
        String fontName = (labelItemIndex >= 0) ? labelItems.get(labelItemIndex).fontName : null;
        Typeface typeface = FontManager.getTypeface(this, fontName);

        // 定型文をカテゴリ名の見出しごとに並べる
        List<TextList.Data> stereoTypeList = (List<TextList.Data>) intent.getSerializableExtra("stereoTypeList");
        List<StringPair> pairs = new ArrayList<>();
        for (TextList.Data data : stereoTypeList) {
            StringPair pair = new StringPair();
            // primary holds the phrase text that a tap copies into the field, and secondary holds
            // the category that groups it under a header.
            pair.primary = data.text;
            pair.secondary = data.categoryName;
            pairs.add(pair);
        }

        StickyListHeadersListView listView = (StickyListHeadersListView) findViewById(R.id.list_text_edit_stereotype);
        StereotypeListAdapter adapter = new StereotypeListAdapter(this, listView, R.layout.list_stereotype, pairs, typeface);
        adapter.setClickListener(new StereotypeListAdapter.StereotypeClickListener() {
            @Override
            public void onItemClick(int index, StringPair pair) {
                editText.setText(pair.primary);
            }
        });
        listView.setAdapter(adapter);
    }

    @Override
    public void onClick(View view) {
        // The three right-side ids together cover the whole done area of the title bar. Every
        // other id, the back ones included, is handled as cancel.
        switch (view.getId()) {
        case R.id.layout_title_right:
        case R.id.image_title_right:
        case R.id.text_title_right:
            Intent resultIntent = new Intent();
            // The text is read when the tap happens, so both typing and stock-phrase picks are
            // included.
            resultIntent.putExtra("text", editText.getText().toString());
            resultIntent.putExtra("labelItemIndex", labelItemIndex);
            setResult(RESULT_OK, resultIntent);
            finish();
            break;
        default:
            onBackPressed();
            break;
        }
    }

    @Override
    public void onBackPressed() {
        // The caller reads "labelItemIndex" from the result data even on a cancel.
        Intent resultIntent = new Intent();
        resultIntent.putExtra("labelItemIndex", labelItemIndex);
        setResult(RESULT_CANCELED, resultIntent);
        finish();
    }
}
