/*
 * An observer of the reader's actions whose kind picks what its target does with each action:
 * 6, a settings menu page (SettingsMenuFragment), binds its rows again when the account or a
 * setting changes; 9, a library grid (SollaRioContentFragment), hands the action to onAction.
 */
package listeners

import com.sollario.psreadersdkcontainer.ui.fragment.library.SollaRioContentFragment
import com.sollario.reader_sdk.component.action.Action
import com.sollario.reader_sdk.component.action.IActionListener
import com.sollario.timessdk.ui.fragment.reader.menu.SettingsMenuFragment

class ActionObserver(@JvmField val target: Any?, @JvmField val kind: Int) : IActionListener {

    override fun handleAction(action: Action?): Boolean {
        when (kind) {
            6 -> when (action?.name) {
                Action.ActionName.LOGIN_SUCCESS, Action.ActionName.LOGIN_LOGOUT, Action.ActionName.ACCOUNT_REGISTERED,
                Action.ActionName.ACCOUNT_DELETED, Action.ActionName.UPDATE_SETTING ->
                    (target as SettingsMenuFragment).settingsAdapter?.notifyDataSetChanged()
                else -> {}
            }
            9 -> return (target as SollaRioContentFragment).onAction(action)
        }
        return false
    }
}
