/*
 * Lets the user pick a search keyword from a saved history or type a new one, and returns it to
 * the caller as the "keyword" extra with RESULT_OK. The history is one string in DueFunSp, with
 * entries joined by "▓". It is seeded with three keywords until the user saves or clears it.
 * Confirming a typed keyword rewrites that string, and the clear footer empties it.
 */
package com.obtenia.duefun.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.obtenia.duefun.R;
import com.obtenia.duefun.db.DueFunSp;
import com.obtenia.duefun.utils.PubConstant;
import com.obtenia.duefun.utils.ToastUtil;
import com.obtenia.duefun.view.adapter.KeywordAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 搜索关键字
 */
public class KeywordActivity extends BaseActivity {

    private ListView lvHis;

    /**
     * Holds the history in display order. The adapter shares this list, so the in-place clear
     * below only needs a notify.
     */
    private List<String> items;

    private KeywordAdapter adapter;

    private LinearLayout loFooter;

    private EditText edtKey;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_keyword);
        initActionBar("关键字", null);
        lvHis = (ListView) findViewById(R.id.keyword_lv_his);
        // Splitting on "▓" and skipping empty pieces drops the gaps around separators. For
        // example, "酒店▓桑拿浴▓" yields two keywords, and the cleared value "▓" yields none.
        String[] keys = DueFunSp.getString(PubConstant.SP_SEARCH_KEY_HIS, "酒店▓桑拿浴▓体育中心▓").split("▓");
        items = new ArrayList<String>();
        for (String key : keys) {
            if (!"".equals(key)) {
                items.add(key);
            }
        }
        adapter = new KeywordAdapter(ct, items);
        // The clear footer is added only when history exists at creation time; otherwise loFooter
        // stays null.
        if (items.size() > 0) {
	        loFooter = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.footer_keyword_list, null);
	        lvHis.addFooterView(loFooter);
	        loFooter.setOnClickListener(this);
        }
        lvHis.setAdapter(adapter);
        lvHis.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes items directly, which holds because the footer is the only
                // view added to the list besides the rows.
                String text = items.get(position);
                if (text != null) {
                    Intent it = new Intent();
                    it.putExtra("keyword", text);
                    setResult(Activity.RESULT_OK, it);
                }
                finish();
            }
        });
        edtKey = (EditText) findViewById(R.id.keyword_edt_search);
        setRight("确定");
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.action_bar_layout_right:
                // The text is not trimmed, so input made only of spaces counts as a keyword and is
                // saved.
                String key = edtKey.getText().toString();
                if ("".equals(key)) {
                    ToastUtil.showMessage(ct, "请输入或选择关键字");
                } else {
                    // Rebuilds the history with the new key first, then the old entries in order.
                    // With history [酒店, 桑拿浴, 体育中心] and key 桑拿浴, the saved value is "桑拿浴▓酒店▓体育中心▓".
                    String keys = "";
                    keys += key + "▓";
                    for (String item : items) {
                        if (!item.equals(key)) { // a keyword already there moves to the front
                            keys += item + "▓";
                        }
                    }
                    DueFunSp.putString(PubConstant.SP_SEARCH_KEY_HIS, keys);
                    Intent it = new Intent();
                    it.putExtra("keyword", key);
                    setResult(Activity.RESULT_OK, it);
                    finish();
                }
                break;
            case R.id.keyword_layout_clear:
                items.clear();
                // Storing "▓" instead of the seed keeps the history empty on the next load,
                // because the split-and-filter step above reads it as no keywords.
                DueFunSp.putString(PubConstant.SP_SEARCH_KEY_HIS, "▓");
                adapter.notifyDataSetChanged();
                loFooter.setVisibility(View.GONE);
                break;
        }
    }
}
