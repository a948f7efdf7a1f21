/*
 * Builds a custom action bar by inflating a fixed layout into this view and configuring its
 * children from the ActionBar styled attributes. init first sets defaults (both image buttons
 * hidden, finish area shown, title aligned to start), and the integer type attribute then
 * overrides them: types 1 and 2 reveal image buttons, 2 also shows the edit text, and 3 hides the
 * finish area and centres the title. The child getters look their view up by id on every access,
 * so they only return views once inflation has added the children. The typed array is recycled as
 * the last step.
 */
package pt.xd.xdmapi.views

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import pt.xd.xdmapi.R
import pt.xd.xdmapi.extension.setImageAndTint
import pt.xd.xdmapi.utils.Application

class ActionBar : RelativeLayout {

        constructor(context: Context) : super(context)

        constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
                init(context, attrs)
        }

        constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
                init(context, attrs)
        }

        constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
                init(context, attrs)
        }

        private fun init(context: Context, attrs: AttributeSet) {
                View.inflate(context, R.layout.view_action_bar_3, this)

                // Parent background color
                val parent: RelativeLayout = findViewById(R.id.ABparent)
                // Only an application whose id is 1 gets a background colour; Color.parseColor
                // throws IllegalArgumentException if the stored string cannot be parsed.
                if (Application.get(context).id == 1)
                        parent.setBackgroundColor(Color.parseColor(Application.get(context).backgroundColor1))

                val typedArray = context.theme.obtainStyledAttributes(
                        attrs,
                        R.styleable.ActionBar, 0, 0)

                // getText returns null for an absent attribute, in which case the title keeps
                // whatever text the layout gives it.
                if (typedArray.getText(R.styleable.ActionBar_title) != null) {
                        title.text = typedArray.getText(R.styleable.ActionBar_title).toString()
                }

                // An absent description is set to GONE, so it takes no space and the title row
                // collapses.
                if (typedArray.getText(R.styleable.ActionBar_description) != null) {
                        description.text = typedArray.getText(R.styleable.ActionBar_description)
                        description.visibility = View.VISIBLE
                } else {
                        description.visibility = View.GONE
                }

                // These defaults must come before the type branch, because type 3 relies on
                // overwriting finishArea visibility and title gravity set here.
                button1.visibility = View.GONE
                button2.visibility = View.GONE
                finishArea.visibility = View.VISIBLE
                title.gravity = Gravity.START

                // When this attribute is absent, button1txt keeps the visibility and text from the
                // layout.
                if (typedArray.getText(R.styleable.ActionBar_button1txt) != null) {
                        button1txt.visibility = View.VISIBLE
                        button1txt.text = typedArray.getText(R.styleable.ActionBar_button1txt)
                }

                // Type defaults to 1 when absent, and values other than 1, 2 or 3 match no branch
                // and keep the defaults above. A button is shown only if its resource id is set,
                // e.g. button1 set and button2 absent shows only button1.
                when (typedArray.getInt(R.styleable.ActionBar_type, 1)) {
                        1 -> {
                                button1.visibility = if (typedArray.getResourceId(R.styleable.ActionBar_button1, -1) != -1) View.VISIBLE else View.GONE
                                button1.setImageAndTint(typedArray, context, R.styleable.ActionBar_button1, android.R.color.white)
                                button2.visibility = if (typedArray.getResourceId(R.styleable.ActionBar_button2, -1) != -1) View.VISIBLE else View.GONE
                                button2.setImageAndTint(typedArray, context, R.styleable.ActionBar_button2, android.R.color.white)
                        }
                        2 -> {
                                button1.visibility = if (typedArray.getResourceId(R.styleable.ActionBar_button1, -1) != -1) View.VISIBLE else View.GONE
                                button1.setImageAndTint(typedArray, context, R.styleable.ActionBar_button1, android.R.color.white)
                                button2.visibility = if (typedArray.getResourceId(R.styleable.ActionBar_button2, -1) != -1) View.VISIBLE else View.GONE
                                button2.setImageAndTint(typedArray, context, R.styleable.ActionBar_button2, android.R.color.white)
                                editText.visibility = View.VISIBLE

                                // A null hint leaves the layout's own hint in place.
                                val hint = typedArray.getString(R.styleable.ActionBar_editTextHint)
                                if (hint != null) {
                                        editText.hint = hint
                                }
                        }
                        3 -> {
                                // Hide finishArea and center the title
                                finishArea.visibility = View.GONE
                                title.gravity = Gravity.CENTER_HORIZONTAL
                        }
                }

                // No attribute may be read from typedArray after this call.
                typedArray.recycle()
        }

        /**
         * Each access repeats the findViewById lookup instead of returning a stored reference.
         */
        val button1holder: LinearLayout
                get() = findViewById(R.id.ABbutton1holder)

        val button1: ImageView
                get() = findViewById(R.id.ABbutton1)

        val button1txt: TextView
                get() = findViewById(R.id.ABbutton1txt)

        val button2: ImageView
                get() = findViewById(R.id.ABbutton2)

        val title: TextView
                get() = findViewById(R.id.ABtitle)

        val description: TextView
                get() = findViewById(R.id.ABdescription)

        val finishArea: LinearLayout
                get() = findViewById(R.id.ABfinishArea)

        val editText: TextView
                get() = findViewById(R.id.ABeditText)
}
