/*
 * Something a browser carousel can list and open: a page or an edition, with its id, edition,
 * name, date, image and whether it is encrypted.
 */
package com.sollario.reader_sdk.component.listener;

public interface IBrowsable {
    String getId();

    String getEditionGuid();

    String getName();

    String getDate();

    String getImage();

    boolean isEncrypted();
}
