/*
 * Builds the home screen: a city label, four category shortcuts, a city picker and a banner
 * carousel loaded from the server. The current city id and name live in DueFunSp and are read on
 * every click and banner request. Picking a city writes them back and broadcasts a city-change
 * intent. A location-result broadcast, caught by the receiver registered in onCreateView, reloads
 * the banner. Banner items come from request 10012, and each one opens its URL in an external
 * viewer when tapped.
 */
package com.obtenia.duefun.view.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obtenia.duefun.R;
import com.obtenia.duefun.db.DueFunSp;
import com.obtenia.duefun.net.RequestListener;
import com.obtenia.duefun.net.RequestTask;
import com.obtenia.duefun.utils.PubConstant;
import com.obtenia.duefun.utils.ToastUtil;
import com.obtenia.duefun.view.widget.ViewPagerAd;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 首页
 */
public class HomeFragment extends BaseFragment {

    /**
     * Request code sent with the city chooser and matched again in onActivityResult; both sides
     * must use the same value.
     */
    private static final int CODE_CITY = 101;

    private ViewPagerAd vpLink;
    /**
     * Replaced with a new list on every successful banner response, so older items never mix with
     * new ones.
     */
    List<ViewPagerAd.ViewPagerItem> linkItems;

    private TextView tvCity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The label falls back to a "choose city" prompt when no city is stored. The click
        // handlers fall back to id 1950 and a fixed city name, so until a city is picked the label
        // and the area sent to the server can disagree.
        init(inflater.inflate(R.layout.fragment_home, container, false));
        tvCity = (TextView) contentView.findViewById(R.id.home_tv_city);
        tvCity.setText(DueFunSp.getString(PubConstant.SP_CUR_CITY, "选择城市"));
        contentView.findViewById(R.id.home_layout_sangna).setOnClickListener(this);
        contentView.findViewById(R.id.home_layout_jiudian).setOnClickListener(this);
        contentView.findViewById(R.id.home_layout_dibiao).setOnClickListener(this);
        contentView.findViewById(R.id.home_layout_shuiliao).setOnClickListener(this);
        contentView.findViewById(R.id.home_layout_tuangou).setOnClickListener(this);
        // The banner is requested once here and again by the receiver below each time a location
        // result is broadcast.
        loadTopImgLink();
        initReceiver();
        return contentView;
    }

    private void initReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(PubConstant.BC_LOC_RESULT);
        // The receiver is stored in the inherited receiver field and registered on ct, not on the
        // fragment.
        ct.registerReceiver(receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (PubConstant.BC_LOC_RESULT.equals(action)) {
                    loadTopImgLink();
                }
            }
        }, intentFilter);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            // The three service shortcuts open the same list screen with the stored area id and
            // city name; only type (1, 2 or 3) tells the categories apart.
            case R.id.home_layout_sangna: {
                Intent it = new Intent(ct, ServiceListActivity.class);
                it.putExtra("areaId",DueFunSp.getInt(PubConstant.SP_CUR_CITY_ID,1950));
                it.putExtra("city",DueFunSp.getString(PubConstant.SP_CUR_CITY, "广州"));
                it.putExtra("type",1);
                startActivity(it);
            }
                break;
            case R.id.home_layout_jiudian: {
                Intent it = new Intent(ct, ServiceListActivity.class);
                it.putExtra("areaId",DueFunSp.getInt(PubConstant.SP_CUR_CITY_ID,1950));
                it.putExtra("city",DueFunSp.getString(PubConstant.SP_CUR_CITY, "广州"));
                it.putExtra("type",2);
                startActivity(it);
            }
                break;
            case R.id.home_layout_shuiliao: {
                Intent it = new Intent(ct, ServiceListActivity.class);
                it.putExtra("areaId",DueFunSp.getInt(PubConstant.SP_CUR_CITY_ID,1950));
                it.putExtra("city",DueFunSp.getString(PubConstant.SP_CUR_CITY, "广州"));
                it.putExtra("type",3);
                startActivity(it);
            }
                break;
            // The group-buy shortcut opens its own list with no city extras.
            case R.id.home_layout_tuangou:
                startActivity(new Intent(ct, TuangouListActivity.class));
                break;
            // The earlier cases wrap their bodies in braces so each can declare its own it; this
            // unbraced it belongs to the whole switch scope.
            case R.id.home_layout_dibiao:
                Intent it = new Intent(ct, CityChooseActivity.class);
                startActivityForResult(it, CODE_CITY);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled picks or picks without a result intent fall through, leaving the stored city
        // unchanged.
        if (Activity.RESULT_OK == resultCode && data != null) {
            switch (requestCode) {
                case CODE_CITY: {
                    // A missing id extra becomes 1950. The name is taken as is and may be null,
                    // and it is stored and shown that way.
                    int id = data.getIntExtra("id", 1950);
                    String name = data.getStringExtra("name");
                    DueFunSp.putInt(PubConstant.SP_CUR_CITY_ID, id);
                    DueFunSp.putString(PubConstant.SP_CUR_CITY, name);
                    // Tells other screens holding a city-dependent view that the stored city has
                    // changed.
                    ct.sendBroadcast(new Intent(PubConstant.BC_CUR_CITY_CHANGE));
                    ToastUtil.showMessage(ct, "当前城市已切换至" + name);
                    tvCity.setText(name);
                }
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void loadTopImgLink() {
        // Sends request 10012 with the current area id; the reply's items array becomes the banner
        // pages.
        RequestTask req = new RequestTask(ct, 10012, new RequestListener() {

            @Override
            public void responseResult(JSONObject jsonObject) {
                linkItems = new ArrayList<ViewPagerAd.ViewPagerItem>();
                try {
                    // If an entry lacks thumb or url, the exception stops the loop, and the banner
                    // shows only the entries parsed before it.
                    JSONArray items = jsonObject.getJSONArray("items");
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject j = items.getJSONObject(i);
                        linkItems.add(new ViewPagerAd.ViewPagerItem(j.getString("thumb"), "", j.getString("url")));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The carousel is looked up and re-initialised on every response, so a reload
                // after a location broadcast replaces its pages and click listener.
                vpLink = (ViewPagerAd) contentView.findViewById(R.id.home_vp_link);
                vpLink.init(linkItems);
                vpLink.setOnClickListener(new ViewPagerAd.VPClickListener() {

                    @Override
                    public void OnClick(int pos, Object obj) {
                        try {
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_VIEW);
                            // The click payload is taken to be the URL string passed as the third
                            // ViewPagerItem argument. If anything fails, such as no app handling
                            // the URL, the exception is caught and the tap does nothing.
                            Uri content_url = Uri.parse((String) obj);
                            intent.setData(content_url);
                            ct.startActivity(intent);
                        } catch (Exception e) {
                        }
                    }
                });
            }

            @Override
            public void responseException(String errorMessage) {
                // On failure only a toast is shown; any banner already displayed stays as it was.
                ToastUtil.showMessage(ct, errorMessage);
            }
        }, false, null);
        // The area id defaults to 1950 when none is stored; type is always "1".
        req.execute(new BasicNameValuePair("areaId", DueFunSp.getInt(PubConstant.SP_CUR_CITY_ID,1950) + ""),new BasicNameValuePair("type", "1"));
    }
}
