/*
 * The navigation bar of the reader config file.
 */
package com.sollario.reader_sdk.component.object.config;

public class PSConfigNavigationBar implements IConfigNavigationBar {
    private PSConfigNavigationBarItems items;

    @Override
    public PSConfigNavigationBarItems getItems() {
        return items;
    }
}
