/*
 * Shows an alert-style overlay as a plain Fragment added into a container view instead of a
 * separate window. Builder fills an AlertParams, and create() gives the new fragment a configure
 * lambda. In onCreate the fragment runs configure on its private Callbacks, fires their onCreate
 * (which copies onEvent), then lets onEvent fill a second Callbacks. onCreateView binds the views
 * and runs both onViewCreated hooks, where applyTo sets title, message, content and buttons. The
 * setters write to lateinit views, so they only work after onCreateView has bound them.
 */
package app.dialog

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.bravolor.model.R
import logging.Logger
import com.google.firebase.crashlytics.FirebaseCrashlytics

class FlexibleAlertDialog : Fragment() {

    companion object

    var parentId = 0
    /**
     * Used by show and dismiss; while it is null, both calls do nothing because of their safe-call
     * chains.
     */
    var mFragmentManager: FragmentManager? = null

    lateinit var titleTextView: TextView

    lateinit var messageTextView: TextView

    lateinit var okButton: Button

    lateinit var cancelButton: Button

    lateinit var content: LinearLayout

    /**
     * Runs once in onCreate on the private callbacks; create() sets it to install the applyTo and
     * applyEvent hooks.
     */
    var configure:(Callbacks)->Unit = {}

    private var callbacks = Callbacks()

    /**
     * Filled by onEvent in onCreate; its onViewCreated runs after applyTo, so the caller sees the
     * view with the params already applied.
     */
    private var dialogCallbacks = Callbacks()

    var onEvent:(Callbacks,FlexibleAlertDialog)->Unit = {c,d->}

    var cancelable = true


    private fun dismissOnOutsideClick(dialog: FlexibleAlertDialog, view: View) {
        dialog.dismiss()
    }

    private fun dismissOnCancelClick(dialog: FlexibleAlertDialog, view: View) {
        dialog.dismiss()
    }

    private fun invokeNegativeListener(listener: ((FlexibleAlertDialog) -> Unit)?, dialog: FlexibleAlertDialog, view: View) {
        listener?.invoke(dialog)
    }

    private fun invokePositiveListener(listener: ((FlexibleAlertDialog) -> Unit)?, dialog: FlexibleAlertDialog, view: View) {
        listener?.invoke(dialog)
    }

    /**
     * Sets the text and forces the view visible; calling it before onCreateView throws
     * UninitializedPropertyAccessException.
     */
    fun setMessage(message: CharSequence) {
        messageTextView.text = message
        messageTextView.visibility = View.VISIBLE
    }

    /**
     * The button becomes visible even with a null listener, and then a click does nothing. A null
     * text keeps the label from the layout, and calling this again replaces the click listener.
     */
    fun setNegativeButton(text: CharSequence?, onClickListener: ((FlexibleAlertDialog) -> Unit)?) {
        cancelButton.visibility = View.VISIBLE
        cancelButton.setOnClickListener {invokeNegativeListener(onClickListener, this, it)}
        if (text != null) {
            cancelButton.text = text
        }
    }

    /**
     * Same rules as setNegativeButton, applied to the ok button.
     */
    fun setPositiveButton(text: CharSequence?, onClickListener: ((FlexibleAlertDialog) -> Unit)?) {
        okButton.visibility = View.VISIBLE
        okButton.setOnClickListener {invokePositiveListener(onClickListener, this, it)}

        if (text != null) {
            okButton.text = text
        }
    }

    fun setTitle(title: CharSequence) {
        titleTextView.text = title
    }

    /**
     * Inflating with a null root drops the layout root's own params, which are replaced by full
     * width and wrapped height. Each call appends another child to content and does not replace
     * earlier ones.
     */
    fun setContentLayout(layoutId: Int) {
        val inflater = layoutInflater
        val contentChild = inflater.inflate(layoutId, null)
        contentChild.layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT)
        content.addView(contentChild)
    }

    fun setContentView(view: View) {
        view.layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT)
        content.addView(view)
    }

    /**
     * A parent of -1 skips showing entirely. Otherwise the fragment is added into the container
     * with that id under a fixed tag. Any exception from the transaction, such as committing after
     * state is saved, is printed and recorded in Crashlytics instead of propagating.
     */
    fun show(parent: Int) {

        Logger.debug("show: parent $parent")
        Logger.debug("show: mFragmentManager ${mFragmentManager == null}")

        if (parent != -1) {
            try {
                mFragmentManager?.beginTransaction()?.add(parent, this, "flexible_alert_dialog")?.commit()
            } catch (e: Exception) {
                e.printStackTrace()
                FirebaseCrashlytics.getInstance().recordException(e)
            }
        }
    }

    /**
     * commitAllowingStateLoss lets removal go through even after the host saved its state;
     * failures are only printed.
     */
    fun dismiss() {

        try {
            mFragmentManager?.beginTransaction()?.remove(this)?.commitAllowingStateLoss()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }


    /**
     * Order matters: configure must run before callbacks.onCreate so that hook is installed.
     * applyEvent inside that hook also assigns onEvent before onEvent is called on
     * dialogCallbacks.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        configure(callbacks)

        callbacks.onCreate()

        onEvent(dialogCallbacks, this)
        dialogCallbacks.onCreate()

        Logger.debug("onCreate")

    }

    /**
     * Views must be bound before the onViewCreated hooks because applyTo writes to them. The
     * attach flag is false because the fragment manager attaches the returned view into the
     * container.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.flexible_alert_dialog, container, false)

        titleTextView = view.findViewById(R.id.title)
        messageTextView = view.findViewById(R.id.message)
        okButton = view.findViewById(R.id.ok_button)
        cancelButton = view.findViewById(R.id.cancel_button)
        content = view.findViewById(R.id.content)


        view.findViewById<View>(R.id.close_button).setOnClickListener {
            dismissOnCancelClick(this, it)
        }
        // The close button always dismisses; the outside area only does while cancelable is true
        // when it is tapped, after the builder params have set it.
        view.findViewById<View>(R.id.outside).setOnClickListener {
            if (cancelable) dismissOnOutsideClick(this, it)
        }

        callbacks.onViewCreated(view)
        dialogCallbacks.onViewCreated(view)

        Logger.debug("onCreateView")

        return view
    }


    /**
     * Each slot defaults to a no-op lambda, so calling an unset hook does nothing.
     */
    class Callbacks {
        var onViewCreated:(View)->Unit = {}

        var onCreate:()->Unit = {}

        var onShow:()->Unit = {}

        var onDismiss:()->Unit = {}

        var onCancel:()->Unit = {}
    }

    class AlertParams {
        var context: Context?= null
        var title: CharSequence? = null
        var message: CharSequence? = null

        var positiveText: CharSequence? = null
        var positiveListener: ((FlexibleAlertDialog) -> Unit)? = null

        var negativeText: CharSequence? = null
        var negativeListener: ((FlexibleAlertDialog) -> Unit)? = null

        var contentLayoutId: Int? = null
        var contentView: View? = null

        var onEvent:((Callbacks,FlexibleAlertDialog)->Unit)? = null

        var parentId:Int? = null
        var fragmentManager:FragmentManager? = null
        var cancelable = true


        /**
         * Each null field is skipped and leaves the layout default. For example, a null
         * positiveText with a listener still shows the ok button with its default label, while
         * both null leave the button untouched. If both contentLayoutId and contentView are set,
         * the layout is added first and the view below it.
         */
        fun applyTo(dialog: FlexibleAlertDialog){

            title?.let { dialog.setTitle(it) }

            message?.let { dialog.setMessage(it) }

            contentLayoutId?.let { dialog.setContentLayout(it) }
            contentView?.let { dialog.setContentView(it) }
            parentId?.let { dialog.parentId = it }
            dialog.cancelable = cancelable
            fragmentManager?.let {dialog.mFragmentManager = it }

            if(positiveText!= null || positiveListener!= null)
                dialog.setPositiveButton(positiveText,positiveListener)

            if(negativeText!= null || negativeListener!= null)
                dialog.setNegativeButton(negativeText,negativeListener)
        }

        /**
         * create() already copied onEvent, but this runs in onCreate, so a value set later through
         * getParams is still picked up.
         */
        fun applyEvent(dialog:FlexibleAlertDialog){
            if(onEvent!= null){
                dialog.onEvent = onEvent!!
            }
        }
    }

    class Builder(context: Context) {

        private var params: AlertParams

        init {
            params = AlertParams().apply {
                this.context = context
            }
            params.context = context
        }

        /**
         * Returns the live params object; because create() captures it in lambdas, edits made
         * before the dialog's view exists still take effect.
         */
        fun getParams() = params

        fun setTitle(titleId: Int): Builder {

            params.title = params.context?.getString(titleId)

            return this

        }

        fun setOnEvent(event:(Callbacks,FlexibleAlertDialog)->Unit): Builder {
            params.onEvent = event
            return this
        }

        fun setParentId(parentId:Int): Builder {
            params.parentId = parentId
            return this
        }

        fun setFragmentManager(fragmentManager: FragmentManager): Builder {
            params.fragmentManager = fragmentManager
            return this
        }


        fun setMessage(message: CharSequence): Builder {
            params.message = message
            return this
        }

        /**
         * Text defaults to null, which keeps the button's label from the layout.
         */
        fun setPositiveButton(text: CharSequence? = null, onClickListener: (FlexibleAlertDialog) -> Unit): Builder {
            params.positiveListener = onClickListener
            params.positiveText = text
            return this
        }

        fun setCancelable(cancelable:Boolean): Builder {
            params.cancelable = cancelable
            return this
        }

        fun setContentLayout(layoutResId: Int): Builder {

            // Clears contentView so that only the layout is added.
            params.apply {
                contentLayoutId = layoutResId
                contentView = null
            }
            return this
        }

        fun create(): FlexibleAlertDialog {

            val f = FlexibleAlertDialog()

            f.mFragmentManager = params.fragmentManager

            params.onEvent?.let {
                f.onEvent = it
            }

            // The params touch the dialog's views, so they are applied once the view exists.
            f.configure = {c->
                c.onViewCreated = {
                    params.applyTo(f)
                }
                c.onCreate = {
                    params.applyEvent(f)
                }
            }
            return f

        }

        /**
         * Returns the dialog so the caller can dismiss it later; with parent -1 it is created but
         * never added.
         */
        fun show(parent:Int):FlexibleAlertDialog{

            val d = create()

            d.show(parent)
            return d
        }

    }
}
