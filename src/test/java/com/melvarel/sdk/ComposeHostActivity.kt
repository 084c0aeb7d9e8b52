/*
 * Hosts the SDK's Compose dialog in a ComponentActivity and gives tests helpers that read the
 * Compose semantics of the latest Robolectric dialog: one lists every text, one clicks the element
 * showing a given text. Both descend the dialog window's view tree to Compose roots and flatten
 * their unmerged semantics trees.
 */
package com.melvarel.sdk

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import org.robolectric.shadows.ShadowDialog

/** An app screen built with Compose that places the SDK's dialog in its content. */
class ComposeHostActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { SMDialog() }
    }
}

/**
 * Compose roots are read level by level: generateSequence starts at the root and yields each next
 * level of children, and ifEmpty turns an empty level into null, which ends the sequence; other
 * ViewGroups recurse into their children, and plain views add nothing.
 */
private fun nodes(view: View?): List<SemanticsNode> = when (view) {
    is ViewRootForTest -> generateSequence(listOf(view.semanticsOwner.unmergedRootSemanticsNode)) { level ->
        level.flatMap { it.children }.ifEmpty { null } }.flatten().toList()
    is ViewGroup -> (0 until view.childCount).flatMap { nodes(view.getChildAt(it)) }
    else -> emptyList()
}

private fun SemanticsNode.text() = config.getOrElseNullable(SemanticsProperties.Text) { null }?.joinToString()

private fun latestDialogNodes() = nodes(ShadowDialog.getLatestDialog()?.window?.decorView)

fun dialogTexts(): List<String> = latestDialogNodes().mapNotNull { it.text() }

fun clickDialogText(text: String) {
    var node: SemanticsNode? = latestDialogNodes().first { it.text() == text }
    // A text node usually sits inside the clickable button instead of carrying OnClick itself, so
    // the loop climbs parents until one has the action; first throws when no node shows the text.
    while (SemanticsActions.OnClick !in node!!.config) node = node.parent
    node.config[SemanticsActions.OnClick].action!!.invoke()
}
