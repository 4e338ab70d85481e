/*
 * Actions paired with the item states they put the bars' items in (same positions).
 */
package com.sollario.reader_sdk.component.`object`.misc

import com.sollario.reader_sdk.component.action.Action
import com.sollario.reader_sdk.component.`object`.config.PSConfigItemState

class ActionStateHolder {
    var mActions: ArrayList<Action> = ArrayList()
    var mStates: ArrayList<PSConfigItemState.ITEM_STATE> = ArrayList()
}
