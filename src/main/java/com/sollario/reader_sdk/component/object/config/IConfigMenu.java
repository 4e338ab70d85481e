/*
 * A menu of the config: the navigation bars above and below its items.
 */
package com.sollario.reader_sdk.component.object.config;

public interface IConfigMenu {
    IConfigNavigationBar getHeader();

    IConfigNavigationBar getFooter();
}
