/*
 * Anything the content manager delivers: editions, pages, articles, media, config.
 */
package com.sollario.reader_sdk.component.`object`.content

interface IContent
