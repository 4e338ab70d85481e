/*
 * A replica (PDF) page or double-page spread: each page is drawn by a PDF view from the page's
 * file at the endpoint manager's page URL; a spread fills both halves. Double-tap zoom follows
 * UPDATE_SETTING with FLAG "enableDoubleTap" and a Boolean VALUE.
 */
package com.sollario.reader_sdk.fragment.page.edition.pdf;

import android.view.View;

import com.pdftron.pdf.PDFViewCtrl;
import com.sollario.reader_sdk.ReaderManagerInstance;
import com.sollario.reader_sdk.component.action.Action;
import com.sollario.reader_sdk.component.content.IContentManager;
import com.sollario.reader_sdk.component.object.content.BaseReaderPage;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.component.object.content.PageGroup;
import com.sollario.reader_sdk.fragment.page.PageFragment;
import com.spreedinc.providers.digitalfirstmedia.dailylocalnews.R;

/**
 * PageFragment.loadContent calls loadPageContent, which opens one or two PDF views through
 * openPage. Each openPage call adds one to mWaiting and registers a load listener that takes one
 * off. The shared content listener therefore hears of completion only after the last view is done.
 * The double-tap setting in mDoubleTapEnable is applied to each view as its page opens.
 * handleAction applies it again to both views, so a change that arrives after loading also takes
 * effect.
 */
public class PSPdfDPSPageFragment extends PageFragment {
    public static final String FLAG_DOUBLE_TAP = "enableDoubleTap";

    public PDFViewCtrl mPdfViewCtrl;
    public PDFViewCtrl mPdfViewCtrlRight;
    public boolean mDoubleTapEnable = true;
    /**
     * Number of views whose document is still loading for the current group.
     */
    private int mWaiting;

    @Override
    protected int getLayout() {
        return R.layout.ps_fragment_page_pdf;
    }

    @Override
    protected void setupViews(View rootView) {
        super.setupViews(rootView);
        mPdfViewCtrl = rootView.findViewById(R.id.page_pdfView);
        mPdfViewCtrlRight = rootView.findViewById(R.id.page_pdfViewRight);
    }

    @Override
    protected void loadPageContent(PageGroup pageGroup, IContentManager.IContentListener listener) {
        // Reset so that the count for a reload starts fresh.
        mWaiting = 0;
        // A single page hides the right view and uses the left one alone.
        mPdfViewCtrlRight.setVisibility(pageGroup.isDualPage() ? View.VISIBLE : View.GONE);
        openPage(mPdfViewCtrl, pageGroup.getPage(), listener);
        // For a spread mWaiting reaches 2: the first loaded document brings it to 1, and the
        // second to 0, which fires the listener once.
        if (pageGroup.isDualPage()) {
            openPage(mPdfViewCtrlRight, pageGroup.getRight(), listener);
        }
    }

    /** Opens the page's file in the view; the listener hears once every view has its page. */
    protected void openPage(PDFViewCtrl view, BaseReaderPage page, final IContentManager.IContentListener listener) {
        mWaiting++;
        view.setAllowDoubleTapZoom(mDoubleTapEnable);
        // A failed load is reported at once as a connection error and leaves the count unchanged.
        view.addDocumentLoadListener(new PDFViewCtrl.DocumentLoadListener() {
            @Override
            public void onDocumentLoaded() {
                if (--mWaiting == 0) {
                    listener.contentLoadingCompleted();
                }
            }

            @Override
            public void onDocumentLoadFailed(Exception e) {
                listener.failed(new ContentException(ContentException.Reason.CONNECTION_ERROR, getClass().getSimpleName(), e));
            }
        });
        // The page's file is fetched from the endpoint manager's page endpoint, built from the
        // page id and its encryption flag.
        String url = ReaderManagerInstance.getInstance().getEndpointManager()
                .getPageJpgEndpoint(page.getPageId(), page.isEncrypted(), 0L).toString();
        view.openUrlAsync(url, null, null, null);
    }

    @Override
    public boolean handleAction(Action action) {
        // All three must hold: the setting action, the double-tap flag and a Boolean value;
        // anything else is ignored.
        if (action != null && action.getName() == Action.ActionName.UPDATE_SETTING
                && FLAG_DOUBLE_TAP.equals(action.getParam(Action.ActionParam.FLAG))
                && action.getParam(Action.ActionParam.VALUE) instanceof Boolean) {
            mDoubleTapEnable = (Boolean) action.getParam(Action.ActionParam.VALUE);
            // Before the views exist only the field changes; openPage applies it later.
            if (mPdfViewCtrl != null) {
                mPdfViewCtrl.setAllowDoubleTapZoom(mDoubleTapEnable);
                mPdfViewCtrlRight.setAllowDoubleTapZoom(mDoubleTapEnable);
            }
        }
        // Always false, whether or not the setting was applied.
        return false;
    }

    @Override
    public String getContentType() {
        // Replaces the base class's "page".
        return "pdf";
    }

    @Override
    public void onDestroy() {
        if (mPdfViewCtrl != null) {
            mPdfViewCtrl.destroy();
            mPdfViewCtrlRight.destroy();
        }
        super.onDestroy();
    }
}
