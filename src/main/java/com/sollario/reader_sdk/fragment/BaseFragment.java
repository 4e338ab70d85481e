/*
 * Base of the reader's fragments: setupArguments on create; getLayout inflated into mRootView,
 * then setupViews, setupComponents and loadContent; doPostOnCreate once the view is made, and
 * doOnPostResume on every resume (true the first time). onReaderManagerMissing is called on a
 * resume when the reader SDK is not up.
 */
package com.sollario.reader_sdk.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;
import androidx.fragment.app.Fragment;

import com.sollario.reader_sdk.ReaderManagerInstance;

public abstract class BaseFragment extends Fragment {
    public View mRootView;
    public Handler mHandler;
    public Handler mUIHandler;
    /** True until the fragment's one-time setup has run. */
    public boolean mIsFirstLoad = true;
    private boolean mFirstResume = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHandler = new Handler(Looper.getMainLooper());
        mUIHandler = mHandler;
        setupArguments(getArguments());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(getLayout(), container, false);
        setupViews(mRootView);
        setupComponents();
        loadContent();
        return mRootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        doPostOnCreate(savedInstanceState == null);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (ReaderManagerInstance.getInstance() == null) {
            onReaderManagerMissing();
        }
        doOnPostResume(mFirstResume);
        mFirstResume = false;
    }

    @LayoutRes
    protected abstract int getLayout();

    protected void setupArguments(Bundle arguments) {
    }

    protected void setupViews(View rootView) {
    }

    protected void setupComponents() {
    }

    protected void loadContent() {
    }

    protected void doPostOnCreate(boolean isFirstAttachment) {
    }

    protected void doOnPostResume(boolean isFirstAttachment) {
    }

    protected void onReaderManagerMissing() {
    }
}
