/*
 * The rear cover of a replica edition in double page mode: the lone last page shown in the right
 * half of the spread, the left half left empty.
 */
package com.sollario.reader_sdk.fragment.page.edition.pdf;

import android.view.View;

import com.sollario.reader_sdk.component.content.IContentManager;
import com.sollario.reader_sdk.component.object.content.PageGroup;

public class PSPdfRearCoverFragment extends PSPdfDPSPageFragment {
    @Override
    protected void loadPageContent(PageGroup pageGroup, IContentManager.IContentListener listener) {
        mPdfViewCtrl.setVisibility(View.INVISIBLE);
        mPdfViewCtrlRight.setVisibility(View.VISIBLE);
        openPage(mPdfViewCtrlRight, pageGroup.getPage(), listener);
    }
}
