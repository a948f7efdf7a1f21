/*
 * Draws a Compose navigation header: a full-width, dark-filled column stacks a 48 dp home icon, a
 * 16 dp gap, the caller's license text and a fixed printers label, centered horizontally.
 */
package pt.xd.kitchendisplay.presentation.ui.main

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pt.xd.kitchendisplay.R
import pt.xd.kitchendisplay.presentation.theme.Palette

@Composable
fun StartActivityNavHeader(
    licenseText: String,
    modifier: Modifier = Modifier
) {
    // Background comes before padding, so the fill also covers the 16 dp inset; Arrangement.Bottom
    // only moves the content when the caller's modifier makes the column taller than its children.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(Palette.gray990)
            .padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Bottom
    ) {
        Image(
            painter = painterResource(R.drawable.home_icon),
            contentDescription = stringResource(R.string.content_description_home_icon),
            modifier = Modifier.size(48.dp)
        )
        Spacer(modifier = Modifier.height(16.dp))
        // Only this text fills the width, so long license text wraps at the column edge; the label
        // below keeps its own text width.
        Text(
            text = licenseText,
            modifier = Modifier.fillMaxWidth(),
            color = Palette.white500,
            fontSize = 16.sp,
            fontWeight = FontWeight.Normal
        )
        Text(
            text = stringResource(R.string.allprinters),
            color = Palette.white500,
            fontSize = 16.sp,
            fontWeight = FontWeight.Normal
        )
    }
}
