package com.evdevex.bolddeskandroidchatSDK.localization

import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class LocalizationGeneratorTest {
    @Test
    fun writesLocaleFoldersThatReadBackToTheSameStrings() {
        val resDir = Files.createTempDirectory("res").toFile()
        val source = File(resDir, "values/strings.xml").apply { parentFile.mkdirs() }
        source.writeText(
            """<resources>
              |    <string name="b">Tom &amp; Jerry&apos;s &lt;b&gt;</string>
              |    <string name="a">Plain</string>
              |</resources>""".trimMargin()
        )
        val strings = LocalizationGenerator.readStringsXml(source)
        assertEquals(mapOf("a" to "Plain", "b" to "Tom & Jerry's <b>"), strings)

        for (lang in listOf("fil-PH", "pt-BR", "zh-Hant", "de")) LocalizationGenerator.writeAndroidStringsXml(lang, strings, resDir)

        val written = File(resDir, "values-fil-rPH/strings.xml").readText()
        assertTrue(written.indexOf("name=\"a\"") < written.indexOf("name=\"b\""))
        assertTrue(written.contains("Tom &amp; Jerry\\'s &lt;b&gt;"))
        for (dir in listOf("values-pt-rBR", "values-zh-rTW", "values-de")) assertTrue(File(resDir, "$dir/strings.xml").exists())
        resDir.deleteRecursively()
    }
}
