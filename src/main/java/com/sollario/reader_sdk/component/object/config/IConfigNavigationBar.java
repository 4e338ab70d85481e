/*
 * A header or footer navigation bar of the config: its items, left, middle and right.
 */
package com.sollario.reader_sdk.component.object.config;

public interface IConfigNavigationBar {
    PSConfigNavigationBarItems getItems();
}
