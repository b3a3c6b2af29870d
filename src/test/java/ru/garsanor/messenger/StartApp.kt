/*
 * Runs the app once under Robolectric with native graphics on a 360×640 dp xhdpi screen, then
 * dumps what the first screen shows. After Device.prepare, MainActivity is launched. Once Compose
 * is idle, the semantics tree is walked from every root, collecting plain texts, editable field
 * contents in brackets and content descriptions in parentheses. These are printed and the root is
 * saved as a PNG.
 */
package ru.garsanor.messenger

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start (README): the stand-in servers from stubs/, then GarsanorApplication and
 * MainActivity under Robolectric as Android starts them. Prints the texts of the first screen and
 * writes target/start-screen.png. Kept out of the test run (pom.xml excludes it).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        Device.prepare()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForIdle()
            val texts = mutableListOf<String>()
            // Walks depth-first, so a node's own texts come before its children's and the printed
            // list follows tree order.
            fun collect(node: SemanticsNode) {
                node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
                node.config.getOrNull(SemanticsProperties.EditableText)?.let { texts += "[${it.text}]" }
                node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { texts += "($it)" }
                node.children.forEach(::collect)
            }
            // Walks every root, and the unmerged tree, so each window's texts are listed,
            // including texts that merging would fold into a parent.
            compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach(::collect)
            println("First screen:")
            texts.forEach { println("  $it") }
            // The path is relative to the working directory. FileOutputStream throws if the target
            // folder does not exist.
            val png = File("target/start-screen.png")
            png.outputStream().use {
                // NATIVE graphics mode lets captureToImage render real pixels. PNG is lossless, so
                // the quality value 100 has no effect.
                compose.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it)
            }
            println("Screenshot: ${png.absolutePath}")
        }
    }
}
