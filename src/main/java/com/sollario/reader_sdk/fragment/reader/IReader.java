/*
 * What a reader screen asks of the reader fragment it holds: the edition and pages shown, the page
 * groups (single pages or double spreads), jumps to a position or page number, the jump to make once
 * the content is in, and clearing what it shows.
 */
package com.sollario.reader_sdk.fragment.reader;

import com.sollario.reader_sdk.component.listener.ReaderLoadListener;
import com.sollario.reader_sdk.component.object.content.BaseReaderPage;
import com.sollario.reader_sdk.component.object.content.PageCollection;
import com.sollario.reader_sdk.component.object.content.PageGroups;

public interface IReader {
    PageCollection getPageCollection();

    PageGroups getPageGroups();

    BaseReaderPage getCurrentPage();

    int getCurrentPageIndex();

    void goToIndex(int index);

    void goToPage(int pageNum);

    void setPostLoadPageJumpNum(int jumpNum);

    void setLoadListener(ReaderLoadListener listener);

    void resetContents();

    /** The next load counts as the first (it jumps to the start or requested page). */
    void resetFirstLoad();
}
