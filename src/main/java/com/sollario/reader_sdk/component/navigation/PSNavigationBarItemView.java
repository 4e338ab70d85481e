/*
 * One item of a navigation bar: inflates its layout (getLayout) into mRootView; the content view
 * (R.id.navigationBarItem_content, else the root) is what the item shows. parentView is the row
 * the bar puts the item in.
 */
package com.sollario.reader_sdk.component.navigation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.LayoutRes;

import com.spreedinc.providers.digitalfirstmedia.dailylocalnews.R;

public abstract class PSNavigationBarItemView extends FrameLayout {
    public View mRootView;
    private ViewGroup mParentView;

    public PSNavigationBarItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    @LayoutRes
    protected abstract int getLayout();

    protected void init(Context context) {
        mRootView = LayoutInflater.from(context).inflate(getLayout(), this, false);
        addView(mRootView);
    }

    public View getContentView() {
        View content = mRootView.findViewById(R.id.navigationBarItem_content);
        return content != null ? content : mRootView;
    }

    public ViewGroup getParentView() {
        return mParentView;
    }

    public void setParentView(ViewGroup parentView) {
        mParentView = parentView;
    }
}
