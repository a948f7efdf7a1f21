/*
 * Shows a modal dialog with a title, a tappable image card that hands a fixed document address to
 * any app that handles ACTION_VIEW, the app version and a close button. The caller owns
 * visibility: a dismiss request and the close button both call onDismiss, and the caller must stop
 * composing InfoDialog in response. All paddings, corners, elevations and text sizes come from
 * responsiveDimens, so the layout follows whatever values it returns. Two previews render the
 * dialog under AppTheme.
 */
package pt.xd.kitchendisplay.presentation.ui.components

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import pt.xd.kitchendisplay.R
import pt.xd.kitchendisplay.presentation.theme.AppTheme
import pt.xd.kitchendisplay.presentation.theme.Palette
import pt.xd.kitchendisplay.presentation.utils.responsiveDimens

/**
 * Stateless: it holds no open flag, so it stays on screen while the caller keeps composing it.
 */
@Composable
fun InfoDialog(
    versionName: String,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val dimens = responsiveDimens()
    // The context is read here during composition because the clickable lambda runs later, outside
    // composition, where LocalContext.current cannot be read.
    val context = LocalContext.current

    Dialog(onDismissRequest = onDismiss) {
        // The caller's modifier is applied to this outer card, not to the dialog window.
        Card(
            modifier = modifier
                .fillMaxWidth()
                .padding(dimens.paddingXLarge),
            shape = RoundedCornerShape(dimens.cornerXLarge),
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.surface,
            ),
            elevation = CardDefaults.cardElevation(
                defaultElevation = dimens.elevationXXLarge,
            ),
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(dimens.paddingXXXLarge),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    text = stringResource(R.string.manual2),
                    modifier = Modifier.padding(bottom = dimens.paddingXLarge),
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = dimens.textXLarge,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                )

                // Tapping the card opens the manual document in an external viewer
                Card(
                    modifier = Modifier
                        .size(dimens.size(140f))
                        .clip(RoundedCornerShape(dimens.cornerMedium))
                        .clickable {
                            // A new intent is built on each tap, so nothing is created until the
                            // card is tapped.
                            val browserIntent = Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("https://www.vendor.example/demo/app/kitchendisplay.docx")
                            )
                            // startActivity throws ActivityNotFoundException when no installed
                            // activity resolves the intent; catching it keeps the tap from
                            // crashing the app, and the tap then does nothing.
                            try {
                                context.startActivity(browserIntent)
                            } catch (e: ActivityNotFoundException) {
                                // No installed app can open the manual.
                            }
                        },
                    colors = CardDefaults.cardColors(
                        containerColor = Palette.transparent0
                    ),
                    elevation = CardDefaults.cardElevation(
                        defaultElevation = 0.dp
                    ),
                    content = infoDialogManualImage,
                )

                Spacer(Modifier.height(dimens.paddingXLarge))

                // The label from the pt.xd.xdmapi resources is joined to versionName with one
                // space, so versionName "1.0.0" renders as that label followed by " 1.0.0".
                Text(
                    text = stringResource(pt.xd.xdmapi.R.string.version) + " " + versionName,
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = dimens.textLarge,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                )

                Spacer(Modifier.height(dimens.paddingXXXLarge))

                // Uses the same onDismiss as the dialog's dismiss request, so both ways of closing
                // run identical caller code.
                Button(
                    onClick = onDismiss,
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(dimens.cornerMedium),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = MaterialTheme.colorScheme.primary,
                    ),
                ) {
                    // The colour is the fixed Palette.white500, not a theme role, so the label
                    // looks the same in both previews.
                    Text(
                        text = stringResource(R.string.close),
                        color = Palette.white500,
                        fontSize = dimens.textLarge,
                        fontWeight = FontWeight.Medium,
                    )
                }
            }
        }
    }
}

@Preview(name = "Light")
@Composable
private fun PreviewInfoDialog() {
    AppTheme {
        // onDismiss is a no-op, so closing the dialog in the preview has no effect.
        InfoDialog(
            versionName = "1.0.0",
            onDismiss = { },
        )
    }
}

@Preview(name = "Dark")
@Composable
private fun PreviewInfoDialogDark() {
    // The only difference from the Light preview is the true passed to AppTheme.
    AppTheme(true) {
        InfoDialog(
            versionName = "1.0.0",
            onDismiss = { },
        )
    }
}
