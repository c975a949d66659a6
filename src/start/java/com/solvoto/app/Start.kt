/*
 * Runs the app once under Robolectric from a plain main method and prints the text of its first
 * screen. main runs this class through JUnit, and the rule launches MainActivity. show waits for
 * Compose to go idle, then walks each root's semantics tree depth first, printing one line for
 * each text, editable text or content description it finds.
 */
package com.solvoto.app

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import kotlin.system.exitProcess
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The app's start on this machine, where Robolectric is the Android host: main() has it create the
 * real MainActivity, lets the first screen settle and prints what that screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class Start {

    @get:Rule
    val app = createAndroidComposeRule<MainActivity>()

    @Test
    fun show() {
        // Without this wait the first composition and its effects may not have run yet, and the
        // printout would miss text.
        app.waitForIdle()
        app.onAllNodes(isRoot()).fetchSemanticsNodes().forEach(::print)
    }

    private fun print(node: SemanticsNode) {
        val config = node.config
        // Editable text is printed in brackets and descriptions in parentheses, so the three kinds
        // can be told apart; blank values are dropped, so a node with none of them prints nothing.
        listOfNotNull(
            config.getOrNull(SemanticsProperties.Text)?.joinToString(" "),
            config.getOrNull(SemanticsProperties.EditableText)?.let { "[$it]" },
            config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")?.let { "($it)" },
        ).filter { it.isNotBlank() }.forEach(::println)
        // Children are printed after their parent, so the output follows the tree's order depth
        // first.
        node.children.forEach(::print)
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(Start::class.java)
            result.failures.forEach { println(it.trace) }
            // The exit status is 0 only when the test passed, so a calling script can check it;
            // exitProcess ends the JVM even if other threads are still running.
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
