/*
 * A media item a page links to (video, Vimeo clip, gallery feed): its type and target URL.
 */
package com.sollario.reader_sdk.component.`object`.content

class MediaObject(var mediaType: String = "", var target: String = "")
