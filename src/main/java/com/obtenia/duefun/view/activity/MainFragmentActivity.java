/*
 * Hosts the app's main screen: a four-tab bottom bar whose tabs show one of four fragment
 * containers, plus a left menu panel that slides in by moving the main panel's left margin.
 * onCreate wires the action bar first, then the tabs and panel sizes, starts a location lookup and
 * registers a broadcast receiver, and finally may show a blocking trial dialog. The slide runs on
 * a java.util.Timer whose thread only posts empty messages to handlerLeftPanel, so every layout
 * change happens on the UI thread. bPanelMoving, bPanelShowed, lpMain and timerPanel are shared
 * between the show and hide methods and that handler.
 */
package com.obtenia.duefun.view.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.obtenia.duefun.DueFunApp;
import com.obtenia.duefun.R;
import com.obtenia.duefun.db.DueFunCache;
import com.obtenia.duefun.db.DueFunSp;
import com.obtenia.duefun.utils.PubConstant;
import com.obtenia.duefun.utils.PubUtils;
import com.obtenia.duefun.utils.ToastUtil;
import com.obtenia.duefun.view.widget.AlertDialogEx;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MainFragmentActivity extends FragmentActivity implements View.OnClickListener {

    /**
     * The activity itself, kept as a Context for dialogs, broadcasts and the receiver's toast.
     */
    protected Context ct;
    private View layoutMenu;
    private ImageView ivMenu;
    private TextView tvTitle;
    private View layoutMenuRight;
    private TextView tvRight;
    private ImageView ivRight;

    private FrameLayout.LayoutParams lpMain;
    private View mainPanel;
    private int leftMaxWidth;
    private View leftPanel;
    /**
     * True only while a slide is in progress; the handler ignores ticks when it is false.
     */
    private boolean bPanelMoving = false;
    /**
     * While moving, this gives the direction: true means the panel is closing and the margin
     * shrinks, false means it is opening and the margin grows.
     */
    private boolean bPanelShowed = false;
    /**
     * Replaced on every slide; the previous timer is cancelled first so two timers never post
     * ticks at once.
     */
    private Timer timerPanel;
    /**
     * The four tab containers in radio-button order, so index 0 is home and 3 is the personal tab.
     */
    private List<View> listFragment;
    private BroadcastReceiver receiver; // from initReceiver, unregistered in onDestroy

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_fragment);
        DueFunApp.getInstance().addActivity(this);
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        ct = this;
        // Must run before initToolbar, because checking the first radio button there fires the tab
        // listener at once, and it writes to tvTitle, layoutMenu and layoutMenuRight.
        initActionBar();
        initToolbar();
        initLoc();
        initReceiver();

        // trial period: after the expiry date the app can only be closed
        Date now = new Date();
        Date expire = null;
        // Starts true, so if the date fails to parse the dialog still appears whenever the cached
        // money string is empty.
        boolean isEx = true;
        try {
            expire = new SimpleDateFormat("yyyyMMdd").parse("20141201");
            isEx = now.after(expire);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // The dialog appears only when both hold: the cached money string is empty and the current
        // time is after the expiry date.
        if ((0 == DueFunCache.getInstance().money.length()) && isEx) {
            AlertDialogEx.Builder builder = new AlertDialogEx.Builder(ct);
            builder.setMessage("试用期已到，请联系开发者购买");
            builder.setPositiveButton("确定", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DueFunApp.getInstance().exitApp();
                }
            }, true);
            builder.show();
        }

    }

    Handler handlerLeftPanel = new Handler(){

        // slides the main panel by 1/20 of the left panel width per tick
        @Override
        public void dispatchMessage(Message msg) {
            // Each 10 ms tick moves the margin by leftMaxWidth / 20 in integer pixels, e.g. 810 /
            // 20 = 40, so a slide takes about 20 ticks.
            // A tick the timer posted while it was being cancelled arrives after the slide ended:
            // it is dropped, or it would move the panel one step back.
            if(!bPanelMoving){
                return;
            }
            if(bPanelShowed){
                // Integer steps can overshoot the end, e.g. 10 - 40 = -30, so the next tick sees a
                // margin that is not positive and snaps it to exactly 0.
                if(lpMain.leftMargin > 0){
                    lpMain.leftMargin -= leftMaxWidth / 20;
                    mainPanel.setLayoutParams(lpMain);
                }else{
                    // Drops ticks still queued from the timer before it is cancelled.
                    handlerLeftPanel.removeMessages(0);
                    lpMain.leftMargin = 0;
                    mainPanel.setLayoutParams(lpMain);
                    bPanelMoving = false;
                    bPanelShowed = false;
                    timerPanel.cancel();
                    leftPanel.setVisibility(View.GONE);
                    findViewById(R.id.main_fragment_cover).setVisibility(View.GONE);
                }
            }else{
                // Opening overshoots the same way: 800 + 40 = 840 is past 810, so the next tick
                // clamps the margin to 810 and stops.
                if(lpMain.leftMargin < leftMaxWidth){
                    lpMain.leftMargin += leftMaxWidth / 20;
                    mainPanel.setLayoutParams(lpMain);
                }else{
                    handlerLeftPanel.removeMessages(0);
                    bPanelMoving = false;
                    bPanelShowed = true;
                    lpMain.leftMargin = leftMaxWidth;
                    mainPanel.setLayoutParams(lpMain);
                    timerPanel.cancel();
                    // The cover sits over the shifted main panel while the menu is open, and a tap
                    // on it calls hideLeftPanel.
                    findViewById(R.id.main_fragment_cover).setVisibility(View.VISIBLE);
                }
            }
        }
    };

    @Override
    protected void onResume() {
        // A userId of -1 sends the timeout broadcast, which the receiver from initReceiver turns
        // into a toast and a restart 3 s later.
        if(-1 == DueFunCache.getInstance().userId){
            ct.sendBroadcast(new Intent(PubConstant.BC_LOG_TIMEOUT));
        }
        // Clears the image loader's disk cache and requests garbage collection on every resume,
        // before the superclass call.
        ImageLoader.getInstance().clearDiskCache();
        System.gc();
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        DueFunApp.getInstance().removeActivity(this);
        // Unregisters the object that initReceiver registered, so onDestroy relies on onCreate
        // having run initReceiver.
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.action_bar_layout_left:
                showLeftPanel();
                break;

            case R.id.action_bar_layout_right:
                startActivity(new Intent(ct, PersonSetActivity.class));
                break;
            case R.id.main_fragment_cover:
                hideLeftPanel();
                break;
            default:
                break;
        };
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back sends the whole task to the background instead of finishing, so this
                // activity and its fragments stay alive; false is returned so the key is not
                // passed to super.
                moveTaskToBack(true);
                return false;
            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void initToolbar() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // The left menu fragment goes into container 0, which is sized and hidden below; the four
        // tab fragments fill containers 1 to 4.
        ft.add(R.id.main_fragment_content_0,new LeftPanelFragment());
        ft.add(R.id.main_fragment_content_1,new HomeFragment());
        ft.add(R.id.main_fragment_content_2,new SearchFragment());
        ft.add(R.id.main_fragment_content_3,new OrderFragment());
        ft.add(R.id.main_fragment_content_4,new MeFragment());
        ft.setTransition(FragmentTransaction.TRANSIT_EXIT_MASK);
        ft.commit();
        // The containers come from the layout itself, so they exist even before the asynchronous
        // commit adds the fragments.
        listFragment = new ArrayList<View>();
        listFragment.add(findViewById(R.id.main_fragment_content_1));
        listFragment.add(findViewById(R.id.main_fragment_content_2));
        listFragment.add(findViewById(R.id.main_fragment_content_3));
        listFragment.add(findViewById(R.id.main_fragment_content_4));

        RadioGroup rg = (RadioGroup) findViewById(R.id.main_radio_group);
        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Maps the checked button to a tab index; -1 means no known button matched.
                int cur = -1;
                if(checkedId == R.id.main_rb_home){
                    cur = 0;
                }else if(checkedId == R.id.main_rb_search){
                    cur = 1;
                }else if(checkedId == R.id.main_rb_order){
                    cur = 2;
                }else if(checkedId == R.id.main_rb_me){
                    cur = 3;
                }
                if(-1 == cur){
                    // Fallback for an unknown id, e.g. an id of 5 gives (5 - 1) % 4 = 0, the home
                    // tab; an id of 0 gives -1, and then no container matches and all four are
                    // hidden.
                    cur = (checkedId - 1) % 4;
                }

                for(int i = 0;i < 4;i++){
                    View v = listFragment.get(i);
                    if(i == cur){
                        v.setVisibility(View.VISIBLE);
                    }else{
                        v.setVisibility(View.GONE);
                    }
                }

                switch (cur) {
                    case 0:
                        // The home title is the saved current city, with a default if none is
                        // saved, the same value the city-change broadcast writes.
                        tvTitle.setText(DueFunSp.getString(PubConstant.SP_CUR_CITY, "广州"));
                        layoutMenuRight.setVisibility(View.GONE);
                        layoutMenu.setVisibility(View.VISIBLE);
                        break;
                    case 1:
                        tvTitle.setText("搜索");
                        layoutMenuRight.setVisibility(View.GONE);
                        layoutMenu.setVisibility(View.GONE);
                        break;
                    case 2:
                        tvTitle.setText("订单");
                        layoutMenuRight.setVisibility(View.GONE);
                        layoutMenu.setVisibility(View.GONE);
                        break;
                    case 3:
                        tvTitle.setText("个人中心");
                        // Only the personal tab shows the right settings button, and only the home
                        // tab shows the left menu button that opens the panel.
                        layoutMenuRight.setVisibility(View.VISIBLE);
                        layoutMenu.setVisibility(View.GONE);
                        break;
                    default:
                        break;
                }
            }
        });
        ((RadioButton)rg.getChildAt(0)).setChecked(true);

        DisplayMetrics dm = getResources().getDisplayMetrics();
        // The menu takes three quarters of the screen width, e.g. 1080 * 3 / 4 = 810 pixels, which
        // is also the main panel's margin when fully open.
        leftMaxWidth = dm.widthPixels * 3 / 4;
        leftPanel = findViewById(R.id.main_fragment_content_0);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) leftPanel.getLayoutParams();
        lp.width = leftMaxWidth;
        leftPanel.setLayoutParams(lp);
        leftPanel.setVisibility(View.GONE);

        mainPanel = findViewById(R.id.main_fragment_main_panel);
        lpMain = (FrameLayout.LayoutParams) mainPanel.getLayoutParams();
        // A fixed screen width makes a larger left margin push the main panel sideways instead of
        // narrowing it.
        lpMain.width = dm.widthPixels;
        mainPanel.setLayoutParams(lpMain);
        findViewById(R.id.main_fragment_cover).setOnClickListener(this);
    }

    private void initActionBar() {
        layoutMenu = findViewById(R.id.action_bar_layout_left);
        layoutMenuRight = findViewById(R.id.action_bar_layout_right);
        ivMenu = (ImageView) findViewById(R.id.action_bar_iv_left);
        tvTitle = (TextView) findViewById(R.id.action_bar_tv_title);
        tvRight = (TextView) findViewById(R.id.action_bar_tv_right);
        ivRight = (ImageView) findViewById(R.id.action_bar_iv_right);
        ivMenu.setImageResource(R.drawable.ic_main_menu);
        layoutMenu.setOnClickListener(this);
        // The right item shows only the settings icon, with empty text.
        tvRight.setText("");
        ivRight.setImageResource(R.drawable.ic_action_bar_setting);
        layoutMenuRight.setVisibility(View.GONE);
        layoutMenuRight.setOnClickListener(this);
    }

    /**
     * Registers the receiver for login timeout, location and city change broadcasts.
     */
    private void initReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(PubConstant.BC_LOG_TIMEOUT);
        intentFilter.addAction(PubConstant.BC_LOC_RESULT);
        intentFilter.addAction(PubConstant.BC_CUR_CITY_CHANGE);
        // The receiver is kept in the field so onDestroy can unregister it; location results are
        // in the filter but no branch here acts on them.
        ct.registerReceiver(receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (PubConstant.BC_LOG_TIMEOUT.equals(action)) {
                    // restart the app after showing the message
                    ToastUtil.showMessage(ct, "登录超时，请重新登录");
                    // The Handler is created on the UI thread inside onReceive, so the restart
                    // runs on that thread 3000 ms after the toast.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The launcher intent starts the app again in a new task, then exitApp
                            // ends this process.
                            Intent it = getBaseContext().getPackageManager().getLaunchIntentForPackage(
                                    getBaseContext().getPackageName());
                            it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(it);
                            DueFunApp.getInstance().exitApp();
                        }
                    }, 3000);
                } else if (PubConstant.BC_CUR_CITY_CHANGE.equals(action)) {
                    tvTitle.setText(DueFunSp.getString(PubConstant.SP_CUR_CITY, "广州"));
                }
            }
        }, intentFilter);
    }

    private void initLoc() {
        PubUtils.getCurLocString(ct, new PubUtils.LocResultCallBack() {

            @Override
            public void onSuccess(BDLocation loc) {
                // The location is stored in the shared cache, and the broadcast tells listeners
                // that it can now be read; a failure leaves the cache unchanged and sends nothing.
                DueFunCache.getInstance().loc = loc;
                sendBroadcast(new Intent(PubConstant.BC_LOC_RESULT));
            }

            @Override
            public void onFail() {
            }
        });
    }

    @SuppressLint("NewApi")
    private void showLeftPanel(){
        // Direction false with moving true makes each handler tick add to the margin, starting
        // from 0 so the slide always starts from fully closed.
        bPanelShowed = false;
        bPanelMoving = true;
        lpMain.leftMargin = 0;
        mainPanel.setLayoutParams(lpMain);
        leftPanel.setVisibility(View.VISIBLE);

        if(timerPanel != null){
            timerPanel.cancel();
        }
        timerPanel = new Timer();
        // The first tick comes after 10 ms and then every 10 ms; the timer thread only posts a
        // message, and the handler does the layout work.
        timerPanel.schedule(new TimerTask() {

            @Override
            public void run() {
                handlerLeftPanel.sendEmptyMessage(0);
            }
        }, 10, 10);
    }

    private void hideLeftPanel(){
        // Direction true makes each tick subtract from the margin, starting from fully open at
        // leftMaxWidth; the handler hides the panel and the cover when the margin reaches 0.
        bPanelShowed = true;
        bPanelMoving = true;
        lpMain.leftMargin = leftMaxWidth;
        mainPanel.setLayoutParams(lpMain);
        if(timerPanel != null){
            timerPanel.cancel();
        }
        timerPanel = new Timer();
        timerPanel.schedule(new TimerTask() {

            @Override
            public void run() {
                handlerLeftPanel.sendEmptyMessage(0);
            }
        }, 10, 10);
    }
}
