package ru.garsanor.messenger.ui.main

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Label content of the dialog's close button.
internal val closeButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Закрыть")
}
