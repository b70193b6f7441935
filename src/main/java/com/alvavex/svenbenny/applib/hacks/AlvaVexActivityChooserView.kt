/*
 * Shows a share-style chooser built from two image buttons over an AlvaVexActivityChooserModel.
 * One button shows the model's entry at index 0. The other opens a PopupMenu that lists every
 * entry by its label. Both paths end in startChosen, which asks the model for a launch Intent,
 * starts it and refreshes the first button. Until setActivityChooserModel is called, both clicks
 * do nothing. The optional ActionProvider is told when the popup opens and when it closes.
 */
package com.alvavex.svenbenny.applib.hacks

import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.view.Menu
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.PopupMenu
import androidx.core.view.ActionProvider

/**
 * The share button of the action bar: a button for the most recent target and an expand button
 * that lists every target. A chosen target is started at once.
 */
class AlvaVexActivityChooserView(context: Context) : LinearLayout(context) {

    private val defaultActionButton = ImageButton(context)
    private val expandButton = ImageButton(context)
    private var model: AlvaVexActivityChooserModel? = null
    private var provider: ActionProvider? = null
    /**
     * String resource id used as a format string, with the top target's label as its argument; 0
     * means no description has been set.
     */
    private var defaultActionDescription = 0

    init {
        addView(defaultActionButton)
        addView(expandButton)
        // Index 0 is the target this button shows, as placed there by updateDefaultActionButton.
        defaultActionButton.setOnClickListener { startChosen(0) }
        expandButton.setOnClickListener { showTargets() }
    }

    fun setActivityChooserModel(model: AlvaVexActivityChooserModel) {
        this.model = model
        updateDefaultActionButton()
    }

    fun setExpandActivityOverflowButtonDrawable(drawable: Drawable) {
        expandButton.setImageDrawable(drawable)
    }

    fun setProvider(provider: ActionProvider) {
        this.provider = provider
    }

    fun setDefaultActionButtonContentDescription(resId: Int) {
        defaultActionDescription = resId
        // Refreshes at once so that a description set after the model still reaches the button.
        updateDefaultActionButton()
    }

    fun setExpandActivityOverflowButtonContentDescription(resId: Int) {
        expandButton.contentDescription = context.getString(resId)
    }

    private fun updateDefaultActionButton() {
        val model = model
        // With no model, or a model with no entries, the button is hidden and only the expand
        // button stays.
        if (model == null || model.activityCount == 0) {
            defaultActionButton.visibility = GONE
            return
        }
        val pm = context.packageManager
        val top = model.getActivity(0)
        defaultActionButton.visibility = VISIBLE
        defaultActionButton.setImageDrawable(top.loadIcon(pm))
        // Zero is the unset value, so getString is skipped and any earlier description stays on
        // the button.
        if (defaultActionDescription != 0) {
            defaultActionButton.contentDescription = context.getString(defaultActionDescription, top.loadLabel(pm))
        }
    }

    private fun showTargets() {
        val model = model ?: return
        val popup = PopupMenu(context, expandButton)
        for (i in 0 until model.activityCount) {
            // Item id and order are both the model index, so the click listener can pass itemId
            // straight to startChosen; for example, the third entry gets id 2.
            popup.menu.add(Menu.NONE, i, i, model.getActivity(i).loadLabel(context.packageManager))
        }
        popup.setOnMenuItemClickListener { item -> startChosen(item.itemId); true }
        // The provider hears true before show and false on dismiss, which also runs after an item
        // is picked, because a PopupMenu closes on a click.
        popup.setOnDismissListener { provider?.subUiVisibilityChanged(false) }
        provider?.subUiVisibilityChanged(true)
        popup.show()
    }

    private fun startChosen(index: Int) {
        // A null model, or a null Intent from the model, ends here without starting anything.
        val launchIntent = model?.chooseActivity(index) ?: return
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET)
        context.startActivity(launchIntent)
        // Refreshes after the choice so the button shows whatever the model now holds at index 0.
        updateDefaultActionButton()
    }
}
