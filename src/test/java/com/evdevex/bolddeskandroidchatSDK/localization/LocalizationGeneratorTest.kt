/*
 * Tests LocalizationGenerator at both ends: reading an Android strings.xml into plain text and
 * writing one locale folder per language, and a full run in its own JVM that sends every supported
 * language to a local TranslatorService. A third test checks that AzureTranslator moves on to its
 * next key when the service refuses one. In these tests the translated strings come back equal to
 * the source, so written files should read back as the source map.
 */
package com.evdevex.bolddeskandroidchatSDK.localization

import java.io.File
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import translatorservice.TranslatorService

class LocalizationGeneratorTest {
    @Test
    fun writesLocaleFoldersThatReadBackToTheSameStrings() {
        val resDir = Files.createTempDirectory("res").toFile()
        val source = File(resDir, "values/strings.xml").apply { parentFile.mkdirs() }
        // The source holds XML entities and a backslash apostrophe, and lists b before a, to test
        // both decoding and the sorted output.
        source.writeText(
            """<resources>
              |    <string name="b">Tom &amp; Jerry&apos;s &lt;b&gt;</string>
              |    <string name="a">Plain</string>
              |    <string name="c">Don\'t write &amp;lt;</string>
              |</resources>""".trimMargin()
        )
        val strings = LocalizationGenerator.readStringsXml(source)
        // Reading decodes one level: &amp;lt; becomes the text &lt;, and \' becomes a plain
        // apostrophe.
        assertEquals(mapOf("a" to "Plain", "b" to "Tom & Jerry's <b>", "c" to "Don't write &lt;"), strings)

        // Region codes map to Android's r forms: fil-PH to values-fil-rPH, pt-BR to values-pt-rBR,
        // zh-Hant to values-zh-rTW, and de stays values-de.
        for (lang in listOf("fil-PH", "pt-BR", "zh-Hant", "de")) LocalizationGenerator.writeAndroidStringsXml(lang, strings, resDir)

        val written = File(resDir, "values-fil-rPH/strings.xml").readText()
        // Keys are written sorted, so a comes before b even though b came first in the source.
        assertTrue(written.indexOf("name=\"a\"") < written.indexOf("name=\"b\""))
        // Writing escapes again, &, < and > as entities and the apostrophe with a backslash, which
        // gives back the source form.
        assertTrue(written.contains("Tom &amp; Jerry\\'s &lt;b&gt;"))
        assertTrue(written.contains("Don\\'t write &amp;lt;<"))
        for (dir in listOf("values-pt-rBR", "values-zh-rTW", "values-de")) assertTrue(File(resDir, "$dir/strings.xml").exists())
        resDir.deleteRecursively()
    }

    @Test
    fun generatorRunInAResFolderTranslatesEveryLocaleThroughTheService() {
        val service = TranslatorService()
        val endpoint = service.start()
        val work = Files.createTempDirectory("l10n").toFile()
        val source = File(work, "src/main/res/values/strings.xml").apply { parentFile.mkdirs() }
        source.writeText("<resources>\n    <string name=\"b\">Second</string>\n    <string name=\"a\">First</string>\n</resources>")
        // run as the README does: a JVM started in the folder that holds src/main/res
        val java = File(System.getProperty("java.home"), "bin/java").path
        // The child JVM reuses this test's class path, gets the service address as a system
        // property and runs in the folder holding src/main/res; its output goes to a log that is
        // shown if the exit code is not zero.
        val process = ProcessBuilder(java, "-Dlocalization.endpoint=$endpoint", "-cp", System.getProperty("java.class.path"),
            LocalizationGenerator::class.java.name).directory(work).redirectErrorStream(true).redirectOutput(File(work, "log")).start()
        assertTrue(process.waitFor(120, TimeUnit.SECONDS))
        assertEquals(File(work, "log").readText(), 0, process.exitValue())

        // Every request the service received, in arrival order.
        val requests = List(service.server.requestCount) { service.server.takeRequest() }
        val codes = LocalizationGenerator.supportedLanguageCodes
        // One request per supported code, in list order, with the region dropped from the target
        // language except for pt-BR and zh-Hant.
        assertEquals(codes.map { if (it == "pt-BR" || it == "zh-Hant") it else it.substringBefore('-') }, requests.map { it.requestUrl!!.queryParameter("to") })
        // All requests carried one and the same subscription key.
        assertEquals(setOf("YOUR_AZURE_SUBSCRIPTION_KEY_1"), requests.map { it.getHeader("Ocp-Apim-Subscription-Key") }.toSet())
        val written = File(work, "src/main/res").listFiles()!!.filter { it.name != "values" && File(it, "strings.xml").exists() }
        // One folder with a strings.xml per supported language, not counting the plain values
        // folder.
        assertEquals(codes.size, written.size)
        assertEquals(mapOf("a" to "First", "b" to "Second"), LocalizationGenerator.readStringsXml(File(work, "src/main/res/values-fil-rPH/strings.xml")))
        service.stop()
        work.deleteRecursively()
    }

    @Test
    fun aRefusedKeyFallsBackToTheNextKey() = runBlocking<Unit> {
        val service = TranslatorService(refusedKeys = setOf("first"))
        // The translator tries the first key, which the service refuses, and then the second.
        val translator = AzureTranslator(service.start(), listOf("first", "second"), "eastus")
        assertEquals(listOf("One", "Two"), translator.translate(listOf("One", "Two"), "de"))
        // Two requests: the refused one with the first key, then the retry with the second.
        assertEquals(listOf("first", "second"), List(2) { service.server.takeRequest().getHeader("Ocp-Apim-Subscription-Key") })
        service.stop()
    }
}
