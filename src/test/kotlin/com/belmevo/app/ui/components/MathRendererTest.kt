package com.belmevo.app.ui.components

import com.belmevo.app.ui.components.MathRenderer.Span
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** Finding math in agent markdown; code is never math. */
class MathRendererTest {
    @Test
    fun displayMathIsSplitOutButNotInsideCode() {
        val text = "Area:\n$$ \\pi r^2 $$\nthen \\[x\\] and `echo \$\$` and\n```\necho $$ $$\n```\nend"
        assertEquals(
            listOf(
                Span.Text("Area:\n"),
                Span.Display("\\pi r^2"),
                Span.Text("\nthen "),
                Span.Display("x"),
                Span.Text(" and `echo \$\$` and\n```\necho $$ $$\n```\nend"),
            ),
            MathRenderer.splitDisplayMath(text),
        )
        assertEquals(listOf(Span.Text("a $$ b")), MathRenderer.splitDisplayMath("a $$ b"))
    }

    @Test
    fun inlineMathNeedsTightDollarsOnOneLine() {
        val text = "so \$x^2\$ is \\(y\\) but \$5 and \$6"
        assertEquals("x^2" to 8, MathRenderer.matchInlineMath(text, 3))
        assertEquals("y" to 17, MathRenderer.matchInlineMath(text, 12))
        assertNull(MathRenderer.matchInlineMath(text, 22))
        assertNull(MathRenderer.matchInlineMath("\$a\nb\$", 0))
    }
}
