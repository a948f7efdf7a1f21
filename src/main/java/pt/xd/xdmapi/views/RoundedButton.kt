/*
 * Provides a rounded button view that inflates a fixed layout, binds its container, text and image
 * views, and styles them from the RoundedButton attributes. Every constructor fetches the
 * Application instance first, because the colour scheme 3 and the image tint step read it. Styling
 * runs in a set order: background from the colour scheme, then an optional alpha override, then
 * line count and upper-cased text, then white text for some schemes, then the image and its tint.
 * The public lateinit views let callers change the button after construction.
 */
package pt.xd.xdmapi.views

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import java.util.Locale
import pt.xd.xdmapi.R
import pt.xd.xdmapi.extension.setImageAndTint
import pt.xd.xdmapi.utils.Application

class RoundedButton : RelativeLayout {
        /**
         * Bound by id right after inflation in every constructor; reading one before that
         * assignment throws UninitializedPropertyAccessException.
         */
        lateinit var relativeLayout: RelativeLayout
        lateinit var textView: TextView
        lateinit var imageView: ImageView
        /**
         * Holds the app-wide settings whose backgroundColor4 string drives scheme 3.
         */
        lateinit var application: Application

        /**
         * Skips init, so only the layout is inflated and the views are bound; no styled
         * attributes are applied.
         */
        constructor(context: Context) : super(context) {
                application = Application.get(context)
                inflate(context, R.layout.view_rounded_button_3, this)
                textView = findViewById(R.id.buttontxt)
                imageView = findViewById(R.id.buttonimg)
                relativeLayout = findViewById(R.id.button)
        }

        constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
                application = Application.get(context)
                init(context, attrs)
        }

        constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
                application = Application.get(context)
                init(context, attrs)
        }

        constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
                application = Application.get(context)
                init(context, attrs)
        }

        private fun init(context: Context, attrs: AttributeSet) {
                inflate(context, R.layout.view_rounded_button_3, this)
                textView = findViewById(R.id.buttontxt)
                imageView = findViewById(R.id.buttonimg)
                relativeLayout = findViewById(R.id.button)

                val typedArray = context.theme.obtainStyledAttributes(
                        attrs,
                        R.styleable.RoundedButton, 0, 0)

                // The scheme defaults to 0 when absent; values outside 0 to 3 match no branch and
                // leave the layout's own background.
                when (typedArray.getInteger(R.styleable.RoundedButton_elementsColorScheme, 0)) {
                        0 -> // blue background
                                relativeLayout.setBackgroundResource(R.drawable.ripple_blue)
                        1 -> // white background
                                relativeLayout.setBackgroundResource(R.drawable.ripple_white)
                        2 -> // light blue background
                                relativeLayout.setBackgroundResource(R.drawable.ripple_light_blue)
                        3 -> { // background chosen from the app's fourth background color
                                when {
                                        // The comparison is an exact string match, so "#FFFFFF" in
                                        // upper case misses both branches and falls to the else
                                        // branch, where it is parsed and set as the shape colour.
                                        application.backgroundColor4 == "#ffffff" -> {
                                                relativeLayout.setBackgroundResource(R.drawable.ripple_white)
                                                relativeLayout.background.alpha = typedArray.getInteger(R.styleable.RoundedButton_backgroundAlpha, 20)
                                        }
                                        application.backgroundColor4 == "#000000" -> {
                                                relativeLayout.setBackgroundResource(R.drawable.ripple_black)
                                                relativeLayout.background.alpha = typedArray.getInteger(R.styleable.RoundedButton_backgroundAlpha, 40)
                                        }
                                        else -> {
                                                // shape_round is used when backgroundColor4 names
                                                // any colour other than pure white or black, so that
                                                // colour can be applied to it.
                                                relativeLayout.setBackgroundResource(R.drawable.shape_round)
                                                val drawable = relativeLayout.background
                                                // Only a GradientDrawable takes the colour; any other
                                                // drawable keeps its resource colour.
                                                if (drawable is GradientDrawable) drawable.setColor(Color.parseColor(application.backgroundColor4))
                                        }
                                }

                                // Alpha runs 0 to 255; 20 for white and 40 otherwise apply when the attribute is absent.
                                relativeLayout.background.alpha = typedArray.getInteger(R.styleable.RoundedButton_backgroundAlpha, if (application.backgroundColor4 == "#ffffff") 20 else 40)
                        }
                }

                // A custom background alpha overrides the scheme's default
                if (typedArray.getInteger(R.styleable.RoundedButton_backgroundAlpha, 100) != 100)
                        // 100 works as "unset", so setting it changes nothing. With 60 every
                        // scheme ends at alpha 60; with 100 scheme 3 keeps its default.
                        relativeLayout.background.alpha = typedArray.getInteger(R.styleable.RoundedButton_backgroundAlpha, 100)

                // Defaults to a single line when maxLines is absent.
                textView.maxLines = typedArray.getInt(R.styleable.RoundedButton_maxLines, 1)

                if (typedArray.getText(R.styleable.RoundedButton_text) != null) {
                        // Locale.ROOT upper-cases the same way on every device, so a lower-case
                        // "i" becomes "I" even under a Turkish locale.
                        textView.text = typedArray.getText(R.styleable.RoundedButton_text).toString().uppercase(Locale.ROOT)
                }

                // Schemes 0 and 2 sit on blue backgrounds and get white text; schemes 1 and 3 keep
                // the text colour from the layout.
                when (typedArray.getInteger(R.styleable.RoundedButton_elementsColorScheme, 0)) {
                        0, 2 ->
                                textView.setTextColor(resources.getColor(android.R.color.white))
                }

                // customTint falls back to 0 when absent, and the application instance stands in
                // as the Context for resolving the image.
                imageView.setImageAndTint(typedArray, application, R.styleable.RoundedButton_image, typedArray.getColor(R.styleable.RoundedButton_customTint, 0))

                // Recycled only after the last attribute read above.
                typedArray.recycle()
        }
}
