/*
 * Side panel that shows the signed-in user's avatar, nickname, id, coupons and credits, all read
 * from the DueFunCache singleton, and two entries that open the business and manager screens. The
 * avatar loads through ImageUtils from a fixed image host plus the cached thumb name. A broadcast
 * of the head-change action refreshes the nickname and avatar in place. Id, coupons and credits
 * are set only once, when the view is created.
 */
package com.obtenia.duefun.view.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.obtenia.duefun.R;
import com.obtenia.duefun.db.DueFunCache;
import com.obtenia.duefun.utils.ImageUtils;
import com.obtenia.duefun.utils.PubConstant;
import com.obtenia.duefun.view.widget.CircleImageView;

/**
 * 滑出界面
 */
public class LeftPanelFragment extends BaseFragment {

    private CircleImageView civHead;

    private TextView tvName;
    private TextView tvId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        init(inflater.inflate(R.layout.fragment_left_panel, container, false));
        civHead = (CircleImageView) contentView.findViewById(R.id.left_panel_iv);
        // The same placeholder shows while loading, for an empty URI and on failure. Memory
        // caching is off, and images are downsampled by a power of two.
        ImageUtils.getInstance().SetImage("http://img.example/"+DueFunCache.getInstance().userThumb, civHead,
                new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.ic_me_touxiang)
                        .showImageForEmptyUri(R.drawable.ic_me_touxiang).showImageOnFail(R.drawable.ic_me_touxiang)
                        .considerExifParams(true).cacheInMemory(false).imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                        .displayer(new SimpleBitmapDisplayer()).build());
        tvName = (TextView) contentView.findViewById(R.id.left_panel_tv_name);
        tvId = (TextView) contentView.findViewById(R.id.left_panel_tv_id);
        tvName.setText(DueFunCache.getInstance().nickname);
        // The numbers are concatenated with "" because TextView.setText(int) would treat an int as
        // a string resource id.
        tvId.setText(DueFunCache.getInstance().userId+"");
        
        TextView tvCoupons = (TextView)contentView.findViewById(R.id.left_panel_tv_coupons);
        tvCoupons.setText(DueFunCache.getInstance().coupons+"");
        TextView tvCredits = (TextView)contentView.findViewById(R.id.left_panel_tv_credits);
        tvCredits.setText(DueFunCache.getInstance().credits+"");
        contentView.findViewById(R.id.left_panel_layout_businesses).setOnClickListener(this);
        contentView.findViewById(R.id.left_panel_layout_manager).setOnClickListener(this);
        initReceiver();
        return contentView;
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.left_panel_layout_businesses:
                startActivity(new Intent(ct, AuthBussinessActivity.class));
                break;
            case R.id.left_panel_layout_manager:
                startActivity(new Intent(ct, AuthManagerActivity.class));
                break;
        }
    }

    /**
     * The receiver goes into the inherited receiver field and is registered on ct. It redraws only
     * the name and avatar, using the same image options as onCreateView.
     */
    private void initReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(PubConstant.BC_HEAD_CHANGE);
        ct.registerReceiver(receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (PubConstant.BC_HEAD_CHANGE.equals(action)) {
                	tvName.setText(DueFunCache.getInstance().nickname);
                	ImageUtils.getInstance().SetImage("http://img.example/"+DueFunCache.getInstance().userThumb, civHead,
                            new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.ic_me_touxiang)
                                    .showImageForEmptyUri(R.drawable.ic_me_touxiang).showImageOnFail(R.drawable.ic_me_touxiang)
                                    .considerExifParams(true).cacheInMemory(false).imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                                    .displayer(new SimpleBitmapDisplayer()).build());
                }
            }
        }, intentFilter);
    }
}
