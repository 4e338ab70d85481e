/*
 * Base of the reader's screens with a toolbar: puts the toolbar above the screen's layout
 * (getLayout) with a progress spinner over it (setupContentView), then runs setupToolbar,
 * doPostOnCreate and loadContent in that order; mContentLoadCallback hides the spinner when the
 * content is in.
 * An activity started on its own brings the reader SDK up first.
 */
package com.sollario.reader_sdk.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.LayoutRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.ReaderManagerInstance;
import com.sollario.reader_sdk.component.listener.LoadingCallback;

public abstract class BaseToolbarActivity extends AppCompatActivity {
    protected Toolbar mToolbar;
    protected View mContentView;
    protected ProgressBar mProgressBar;
    protected final Handler mUiHandler = new Handler(Looper.getMainLooper());
    protected LoadingCallback mContentLoadCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (ReaderManagerInstance.getInstance() == null) {
            ReaderManagerInstance.init(createReaderManager(), this, null);
        } else {
            ReaderManagerInstance.getInstance().setActivity(this);
        }
        setupContentView();
        setupToolbar(true);
        doPostOnCreate(savedInstanceState != null);
        mContentLoadCallback = createContentLoadCallback();
        loadContent();
    }

    /** Puts the toolbar above the screen's layout (getLayout), with the progress spinner over it. */
    protected void setupContentView() {
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        mToolbar = new Toolbar(this);
        root.addView(mToolbar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        FrameLayout body = new FrameLayout(this);
        root.addView(body, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        mContentView = getLayoutInflater().inflate(getLayout(), body, false);
        body.addView(mContentView);
        mProgressBar = new ProgressBar(this);
        mProgressBar.setVisibility(View.GONE);
        body.addView(mProgressBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setContentView(root);
        setSupportActionBar(mToolbar);
    }

    /** What happens when the content is in: the spinner goes. */
    protected LoadingCallback createContentLoadCallback() {
        return fromNetwork -> hideProgressBar();
    }

    /** The reader manager an activity started on its own installs. */
    protected ReaderManager createReaderManager() {
        return new ReaderManager(getApplication());
    }

    @LayoutRes
    protected abstract int getLayout();

    protected void setupToolbar(boolean enableToolbar) {
        mToolbar.setVisibility(enableToolbar ? View.VISIBLE : View.GONE);
    }

    protected void doPostOnCreate(boolean isRecreated) {
    }

    protected void loadContent() {
    }

    public void showProgressBar() {
        mProgressBar.setVisibility(View.VISIBLE);
    }

    public void hideProgressBar() {
        mProgressBar.setVisibility(View.GONE);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
