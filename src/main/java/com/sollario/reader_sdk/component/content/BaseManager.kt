/*
 * Base of the reader's managers that work for the application (and need its context).
 */
package com.sollario.reader_sdk.component.content

import android.app.Application

abstract class BaseManager(@JvmField val mApplication: Application)
