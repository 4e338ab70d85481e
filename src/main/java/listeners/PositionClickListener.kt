/*
 * A click listener whose kind picks what a tap does for its target:
 * 27, a row of a settings menu page (SettingsMenuFragment): sends the action of the item at the
 * row's position (tag_metaPosition); a sub-menu gets the item and its label for the drawer;
 * 28, the OK button of the access-expired popover: closes it;
 * 0 (the one-argument form), an advert page's image: opens the advert's link (tag_metaItem).
 */
package listeners

import android.view.View
import com.sollario.configlib.model.ToolbarItem
import com.sollario.reader_sdk.R
import com.sollario.reader_sdk.ReaderManagerInstance
import com.sollario.reader_sdk.component.action.Action
import com.sollario.timessdk.ui.fragment.reader.menu.SettingsMenuFragment

class PositionClickListener @JvmOverloads constructor(@JvmField val target: Any?, @JvmField val kind: Int = 0) : View.OnClickListener {

    override fun onClick(v: View?) {
        val actionManager = ReaderManagerInstance.getInstance().actionManager
        val origin = target?.javaClass?.simpleName
        when (kind) {
            27 -> {
                val position = v?.getTag(R.id.tag_metaPosition) as? Int ?: return
                val item = (target as SettingsMenuFragment).items?.getOrNull(position) as? ToolbarItem ?: return
                val state = item.currentConfigItemState ?: return
                if (!state.enabled || state.action == null) return
                val action = Action(state.action)
                action.origin = origin
                if (action.name == Action.ActionName.OPEN_CUSTOM_MENU) {
                    action.addParam(Action.ActionParam.MEDIA_OBJECT, item)
                    action.addParam(Action.ActionParam.TITLE, state.label)
                }
                actionManager.notify(action)
            }
            28 -> actionManager.notify(Action(Action.ActionName.CLOSE_VIEW, origin, Action.ActionParam.CUSTOM_VIEW, "accessExpired"))
            else -> (v?.getTag(R.id.tag_metaItem) as? String)?.takeIf { it.isNotEmpty() }?.let {
                actionManager.notify(Action(Action.ActionName.OPEN_URI, origin, Action.ActionParam.URI, it))
            }
        }
    }
}
