/*
 * Shows a one-button dialog whose message, button text and action are set by newInstance. Because
 * isCancelable is false, back presses and outside touches do not close it, so the button is the
 * only way out. The three fields are nullable, so a missing value leaves the text empty and the
 * click does nothing beyond dismissing.
 */
package jp.co.alnevan.waonpoint.wpsdk.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import jp.co.alnevan.waonpoint.wpsdk.R

/**
 * A message with one button; the button closes the dialog and runs the action.
 */
class ConfirmDialogFragment : DialogFragment() {
    private var message: String? = null
    private var buttonText: String? = null
    private var action: (() -> Unit)? = null

    companion object {
        fun newInstance(message: String, buttonText: String, action: () -> Unit) = ConfirmDialogFragment().also {
            it.message = message
            it.buttonText = buttonText
            it.action = action
            it.isCancelable = false
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.dialog_confirm, container, false).also { view ->
            view.findViewById<TextView>(R.id.dialog_title).text = message
            view.findViewById<Button>(R.id.dialog_positive_button).apply {
                text = buttonText
                setOnClickListener {
                    // Dismissed before the action runs, so an action that finishes the activity or
                    // opens another dialog does so after this one is gone.
                    dismiss()
                    action?.invoke()
                }
            }
        }

    fun show(fragmentManager: FragmentManager) = show(fragmentManager, javaClass.simpleName)
}
