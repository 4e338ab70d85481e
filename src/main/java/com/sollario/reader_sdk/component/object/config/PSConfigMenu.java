/*
 * The reader's side menu in the reader config: its header and footer bars and its items.
 */
package com.sollario.reader_sdk.component.object.config;

import java.util.List;

public class PSConfigMenu implements IConfigMenu {
    private IConfigNavigationBar header;
    private IConfigNavigationBar footer;
    private List<IConfigItem> items;

    @Override
    public IConfigNavigationBar getHeader() {
        return header;
    }

    @Override
    public IConfigNavigationBar getFooter() {
        return footer;
    }

    public List<IConfigItem> getItems() {
        return items;
    }
}
