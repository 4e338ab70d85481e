/*
 * Adapts a configurable navigation bar so that toolbar items from configuration are sized, styled
 * and filled with values from the current edition. The base bar drives the build. It calls these
 * overrides for layout params, content-view params, image views, text items and item types it does
 * not handle itself. This class answers for ToolbarItem entries and passes everything else back to
 * the superclass. Section names, dates and logo URLs come from the content delegate, so it should
 * be set before items are built. Every override catches any Throwable and reports it through
 * ReaderManager instead of letting it propagate.
 */
package com.sollario.timessdk.ui.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.text.TextUtils
import android.util.AttributeSet
import android.util.SparseArray
import android.view.Gravity
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.LinearLayoutCompat

import com.sollario.configlib.model.Padding
import com.sollario.configlib.model.ToolbarItem
import com.sollario.reader_sdk.ReaderManager
import com.sollario.reader_sdk.ReaderManagerInstance
import com.sollario.reader_sdk.component.action.Action
import com.sollario.reader_sdk.component.navigation.PSNavigationBarItemTextView
import com.sollario.reader_sdk.component.navigation.PSNavigationBarItemView
import com.sollario.reader_sdk.component.navigation.PSNavigationBarView
import com.sollario.reader_sdk.component.`object`.config.IConfigItem
import com.sollario.reader_sdk.component.`object`.config.PSConfigItemState
import com.sollario.reader_sdk.component.`object`.content.ContentException
import com.sollario.reader_sdk.component.`object`.content.template.TemplateEdition
import com.sollario.reader_sdk.component.`object`.content.template.TemplateSection
import com.sollario.timessdk.SdkManagerInstance
import com.sollario.timessdk.util.IContentDelegate
import com.sollario.utilities.ColourUtils
import com.spreedinc.providers.digitalfirstmedia.dailylocalnews.R

open class TemplateNavigationBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : PSNavigationBarView(context, attrs) {

    /**
     * Supplies the current section and page collection; while null, section items get the fallback
     * label and date items get a null label.
     */
    open var mContentDelegate: IContentDelegate? = null

    open var rel_top_header: RelativeLayout? = null
    open var hasPushed = false

    open var mLeftItemPadding: Padding? = null
    open var mRightItemPadding: Padding? = null

    /** Sets mContentDelegate, the delegate the items read. */
    fun setDelegate(delegate: IContentDelegate?) {
        mContentDelegate = delegate
    }

    fun setLeftItemPadding(leftItemPadding: Padding?) {
        mLeftItemPadding = leftItemPadding
    }

    fun setRightItemPadding(rightItemPadding: Padding?) {
        mRightItemPadding = rightItemPadding
    }

    /**
     * The inflated layout must contain templateNavigationBar_progressBar, because init looks that
     * id up.
     */
    override fun getLayout(): Int {
        return R.layout.templatenavigation_bar_with_tabs
    }

    /**
     * In the layout editor isInEditMode is true, so the progress bar lookup is skipped there; a
     * failed lookup is reported rather than thrown.
     */
    final override fun init(context: Context) {
        super.init(context)

        if (isInEditMode) {
            return
        }

        try {
            mProgressBar = mRootView.findViewById(R.id.templateNavigationBar_progressBar)
        } catch (t: Throwable) {
            ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, javaClass.simpleName, t))
        }
    }

    /**
     * Outer rows get fixed scaled sizes, while nested containers and their children keep any
     * params they already have; gravity and margins are applied in every ToolbarItem case.
     */
    final override fun setupNaviItemLayoutParams(view: PSNavigationBarItemView?, item: IConfigItem?, state: PSConfigItemState?) {
        try {
            if (item is ToolbarItem) {

                // Without an SDK instance the scale is 1, so configured sizes are used as raw
                // pixels.
                val scale: Float = SdkManagerInstance.sdkManager?.scale ?: 1F

                val params = if (view is PSNavigationBarNestedItemView) {

                    // A nested container normally already has the LinearLayoutCompat params set in
                    // handleUnexpectedType, which cast cleanly to LinearLayout params; new params
                    // are created only when none exist, with a height of, for example, 40 × scale
                    // 1.5 = 60 px.
                    view.layoutParams as LinearLayout.LayoutParams?
                        ?: LinearLayout.LayoutParams(
                                WRAP_CONTENT,
                                item.size?.let { size -> (size.height!! * scale).toInt() }
                                    ?: WRAP_CONTENT
                        )

                } else {

                    // Get initial params
                    if (view?.parentView?.parent is PSNavigationBarNestedItemView) {
                        // Children of a nested container follow the same rule as the container
                        // itself, so their existing params survive this pass.
                        view.layoutParams as LinearLayout.LayoutParams?
                            ?: LinearLayout.LayoutParams(
                                    WRAP_CONTENT,
                                    item.size?.let { size -> (size.height!! * scale).toInt() }
                                        ?: WRAP_CONTENT
                            )
                    } else {
                        // With a size present, both width and height must be non-null; a missing
                        // one throws at !!, which is caught and reported, so the view's params
                        // stay unchanged.
                        if (item.size != null) {
                            LinearLayout.LayoutParams(
                                    (item.size!!.width!! * scale).toInt(),
                                    (item.size!!.height!! * scale).toInt()
                            )
                        } else {
                            LinearLayout.LayoutParams(
                                    WRAP_CONTENT,
                                    WRAP_CONTENT
                            )
                        }
                    }

                }

                // Margins come only from the state; without one, fresh params keep zero margins
                // and reused params keep their own.
                params.gravity = Gravity.CENTER_VERTICAL
                if (state != null) {
                    params.leftMargin = state.mMarginLeft
                    params.rightMargin = state.mMarginRight
                }

                view?.layoutParams = params

            } else {
                super.setupNaviItemLayoutParams(view, item, state)
            }
        } catch (t: Throwable) {
            ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, javaClass.simpleName, t))
        }
    }

    /**
     * Content-view sizing: children of a nested container are left alone, while top-level
     * ToolbarItems get background styling and scaled content sizes.
     */
    final override fun setupNaviItemContentViewLayoutParams(view: PSNavigationBarItemView?, item: IConfigItem?, state: PSConfigItemState?) {
        try {
            // Items inside a nested view keep their own layout params
            val parent = view?.parentView?.parent
            if (parent is PSNavigationBarNestedItemView) {

                // Reassigns the item view's own params unchanged, so nothing here resizes views
                // inside a nested container.
                val params = view.layoutParams as ViewGroup.LayoutParams
                view.layoutParams = params

            } else {

                if (item is ToolbarItem) {

                    val scale: Float = SdkManagerInstance.sdkManager?.scale ?: 1F

                    val params = view!!.contentView.layoutParams as ViewGroup.LayoutParams
                    // A null state makes state?.backgroundColor null, and null != 0 is true, so an
                    // item without a state always enters this styling branch.
                    if (state?.backgroundColor != 0 || !item.colour.isNullOrEmpty()) {

                        if (item.itemType == "text") {

                            // Text buttons get a material-style background with large horizontal
                            // padding, and other items get a circular background.
                            val background = context.getDrawable(R.drawable.button_material_style)
                            // mutate() gives this view its own drawable state, so the tint applied
                            // below does not change other views using the same resource.
                            view.background = background?.mutate()

                            val horizontalPadding = resources.getDimensionPixelSize(R.dimen.padding_large)
                            view.setPadding(horizontalPadding, 0, horizontalPadding, 0)

                        } else {

                            val background = context.getDrawable(R.drawable.background_white_circular)
                            view.background = background?.mutate()

                            // Use padding to ensure fits in circle
                            val contentView = view.contentView
                            if (contentView is ImageView) {
                                // Equal padding on all sides shrinks the icon so it stays inside
                                // the circular background.
                                val padding = resources.getDimensionPixelSize(R.dimen.toolbar_icon_padding)
                                contentView.setPadding(padding, padding, padding, padding)
                            }

                        }

                        // The state colour wins when a state exists; otherwise the item's colour
                        // string is parsed.
                        var backgroundColour = if (state != null) {
                            state.backgroundColor
                        } else {
                            ColourUtils.parseColour(item.colour)
                        }

                        // The styling manager is nullable here, so tinting is simply skipped when
                        // it is absent.
                        val stylingManager = ReaderManagerInstance.getInstance().stylingManager
                        stylingManager?.applyImageTint(view, "reader_secondary", item.currentState.name, backgroundColour)

                        params.height = WRAP_CONTENT
                    }

                    // Width is scaled when given (for example 24 × 2 = 48 px); height depends on
                    // item type: keylines fill the parent, "view" containers wrap, and others use
                    // the scaled height.
                    if (item.size != null) {
                        if (item.size!!.width != null) {
                            params.width = (item.size!!.width!! * scale).toInt()
                        }

                        if ("verticalKeyline" == item.itemType) {
                            params.height = MATCH_PARENT
                        } else if ("view" == item.itemType) {
                            params.height = WRAP_CONTENT
                        } else {
                            if (item.size!!.height != null) {
                                params.height = (item.size!!.height!! * scale).toInt()
                            }
                        }

                        // Assigned only when a size exists; without one the superclass sizes the
                        // content, though the background styling above has already been applied.
                        view.contentView?.layoutParams = params
                    } else {
                        super.setupNaviItemContentViewLayoutParams(view, item, state)
                    }

                } else {
                    super.setupNaviItemContentViewLayoutParams(view, item, state)
                }

            }
        } catch (t: Throwable) {
            ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, javaClass.simpleName, t))
        }
    }

    final override fun getImageViewForType(item: IConfigItem?): PSNavigationBarItemView {

        try {

            if (context != null) {
                // Logo and bookmark-logo items get a dedicated logo view; every other type, or a
                // null item, falls through to the superclass.
                if ("logo" == item?.type || "bookmarkLogo" == item?.type) {
                    return PSNavigationBarLogoView(context, null)
                }
            }

        } catch (t: Throwable) {
            ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, javaClass.simpleName, t))
        }

        return super.getImageViewForType(item)
    }

    final override fun setupTextNaviItem(item: IConfigItem?, state: PSConfigItemState?): PSNavigationBarItemView {

        // Font and truncation are applied on top of whatever view the superclass builds, so the
        // superclass's text, label and colour handling stays in effect.
        val view: PSNavigationBarItemView? = super.setupTextNaviItem(item, state)

        try {

            if (view is PSNavigationBarItemTextView) {
                if (item is ToolbarItem) {
                    if (item?.font != null) {
                        val stylingManager = ReaderManagerInstance.getInstance().stylingManager
                        (view.contentView as TextView).typeface = stylingManager.getFont(item.font!!.fontName)
                    }
                    (view.contentView as? TextView?)?.maxLines = 1
                    (view.contentView as? TextView?)?.ellipsize = TextUtils.TruncateAt.END
                }
            }

        } catch (t: Throwable) {
            ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, javaClass.simpleName, t))
        }

        return view!!
    }

    final override fun checkUnhandledDisplayChange(item: IConfigItem?, state: PSConfigItemState): Boolean {
        if ("section" == item?.type || "bookmarkSection" == item?.type) {
            // For section items this reports a change whenever the displayed label differs from
            // the delegate's section name, e.g. label "Sports" against section "News" gives true;
            // with no delegate the name is null, so any non-null label counts as changed.
            return state.label != mContentDelegate?.getCurrentSection()?.name
        }

        return super.checkUnhandledDisplayChange(item, state)
    }

    final override fun handleAction(action: Action?): Boolean {

        try {

            when (action?.name) {
                Action.ActionName.OPEN_CUSTOM_VIEW -> {
                    if (action?.params?.containsKey(Action.ActionParam.CUSTOM_VIEW) == true) {

                        when (action?.params?.get(Action.ActionParam.CUSTOM_VIEW)) {
                            "textsize" -> {

                            }
                            "data" -> {

                            }
                        }
                    }
                }
                else -> {
                }
            }

        } catch (t: Throwable) {
            ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, javaClass.simpleName, t))
        }

        // The superclass result is always what gets returned, whichever branch ran above.
        return super.handleAction(action)
    }

    /**
     * Builds item types the superclass does not recognise, dispatching on itemType: nested views,
     * logos, keylines, sections and dates.
     */
    final override fun handleUnexpectedType(item: IConfigItem?, state: PSConfigItemState?, bitmapArray: SparseArray<Bitmap>?, view: PSNavigationBarItemView?): PSNavigationBarItemView? {

        try {

            if (context != null) {

                if (item is ToolbarItem) {
                    if ("view" == item?.itemType) {

                        if (!item?.items.isNullOrEmpty()) {

                            // Reuses the view passed in if there is one; the container wraps its
                            // width and fills the bar's height.
                            var view = view ?: PSNavigationBarNestedItemView(context, null)
                            view.layoutParams = LinearLayoutCompat.LayoutParams(LinearLayoutCompat.LayoutParams.WRAP_CONTENT, LinearLayoutCompat.LayoutParams.MATCH_PARENT)

                            // Increase waiting count to handle delayed items
                            val itemCount = item?.items!!.size
                            // With three children the waiting count rises by three and then drops
                            // by one for the container, a net rise of two.
                            mWaitingCount += itemCount

                            // Children are built straight into the container's content view, which
                            // must be a ViewGroup; their layout passes then hit the nested
                            // branches above.
                            setupItems(view.contentView as ViewGroup, bitmapArray, item?.items)

                            // The nested view itself is not delayed
                            mWaitingCount--

                            return view

                        }

                    } else if ("logo" == item?.itemType || "bookmarkLogo" == item?.itemType) {

                        var logoUrl: String? = null

                        var pageCollection: TemplateEdition? = null
                        // Without an SDK instance the logo URL stays null, and that null is still
                        // written into the state.
                        if (SdkManagerInstance.sdkManager != null) {
                            pageCollection = mContentDelegate?.getEdition() as? TemplateEdition

                            logoUrl = SdkManagerInstance.sdkManager?.getLogoUrl(pageCollection)
                        }

                        // If the page collection is not a TemplateEdition, the safe cast yields
                        // null and getLogoUrl receives null.
                        if (state != null) {
                            state.url = logoUrl
                        }

                        return setupImageNaviItem(item, state, view)

                    } else if ("verticalKeyline" == item?.itemType) {
                        val keyLineView = PSNavigationBarKeyLineView(context, null)
                        // Without a state the colour is 0, which as an ARGB int is fully
                        // transparent.
                        val backgroundColour = state?.backgroundColor ?: 0
                        keyLineView.setBackgroundColor(backgroundColour)

                        // Remove count as not delayed and not expected by default
                        mWaitingCount--

                        return keyLineView
                    } else if ("section" == item?.itemType || "bookmarkSection" == item?.itemType) {

                        if (state != null) {

                            // A known section supplies both the label and the parsed text colour.
                            var section: TemplateSection? = mContentDelegate?.getCurrentSection()
                            if (section != null) {
                                state.label = section?.name
                                state.textColor = ColourUtils.parseColour(section?.colour)
                            } else {
                                // Without a section, the resource text is used with the "|
                                // {{{sectionName}}}" placeholder removed, shown in black.
                                var textString = context.getString(R.string.browser_mycontent_sectionTitle)
                                textString = textString.replace("| {{{sectionName}}}", "")
                                state.label = textString
                                state.textColor = Color.BLACK
                            }
                        }

                        // Without a state no label is set here, and the superclass builds the text
                        // item from whatever the state holds.
                        return setupTextNaviItem(item, state)

                    } else if ("date" == item?.itemType || "bookmarkDate" == item?.itemType) {

                        // The date stays null when there is no delegate or no page collection.
                        var date: String? = null
                        date = mContentDelegate?.getEdition()?.date

                        if (state != null) {
                            state.label = date
                        }

                        return setupTextNaviItem(item, state)

                    } else {
                        return super.handleUnexpectedType(item, state, bitmapArray, view)
                    }
                } else {
                    return super.handleUnexpectedType(item, state, bitmapArray, view)
                }
            }

        } catch (t: Throwable) {
            ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, javaClass.simpleName, t))
        }

        // Reached when context is null, when an exception was caught, or when a "view" item has no
        // children, since that branch returns nothing.
        return super.handleUnexpectedType(item, state, bitmapArray, view)
    }

}
