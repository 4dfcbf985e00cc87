/*
 * Builds translated Android string resources from the default strings.xml by reading its string
 * entries, sending their values in fixed-size batches to an AzureTranslator, and writing one
 * strings.xml per locale into a matching values folder. generateAll drives the flow.
 * readStringsXml parses the source once, and the sorted entries and batches built from it are
 * shared by every locale. writeAndroidStringsXml runs for a locale only after all of that locale's
 * batches have returned. Paths are relative to the working directory, so the run must start from
 * the module folder that holds src/main/res.
 */
package com.evdevex.bolddeskandroidchatSDK.localization

import java.io.File
import kotlinx.coroutines.runBlocking

object LocalizationGenerator {

    private const val AZURE_ENDPOINT: String =
        "https://api.cognitive.microsofttranslator.com"

    private val AZURE_SUBSCRIPTION_KEYS: List<String> = listOf(
        "YOUR_AZURE_SUBSCRIPTION_KEY_1", "YOUR_AZURE_SUBSCRIPTION_KEY_2", "YOUR_AZURE_SUBSCRIPTION_KEY_3"
    )

    private const val AZURE_REGION: String = "eastus"
    /**
     * Number of values sent in each translate call; with 120 source strings the batches hold 50,
     * 50 and 20 values.
     */
    private const val BATCH_SIZE: Int = 50

    // Supported locales — Android uses "-r" + region in folder naming
    val supportedLanguageCodes: List<String> = listOf(
        "bg",  // Bulgarian
        "cs",  // Czech
        "cy",  // Welsh
        "da",  // Danish
        "de",  // German
        "el",  // Greek
        "en-GB", // English (United Kingdom)
        "es",  // Spanish
        "et",  // Estonian
        "fi",  // Finnish
        "fil",   // Filipino/Tagalog (base)
        "fil-PH", // Filipino (Philippines)
        "fr",  // French
        "he",  // Hebrew
        "hi",  // Hindi
        "hr",  // Croatian
        "hu",  // Hungarian
        "id",  // Indonesian
        "it",  // Italian
        "ja",  // Japanese
        "ko",  // Korean
        "lt",  // Lithuanian
        "lv",  // Latvian
        "ms",  // Malay
        "nb",  // Norwegian (Bokmål)
        "nl",  // Dutch
        "pl",  // Polish
        "pt-BR", // Portuguese (Brazil)
        "pt",  // Portuguese (Portugal)
        "ro",  // Romanian
        "ru",  // Russian
        "si",  // Sinhala
        "sl",  // Slovenian
        "sr",  // Serbian
        "sv",  // Swedish
        "ta",  // Tamil
        "th",  // Thai
        "tr",  // Turkish
        "uk",  // Ukrainian
        "vi",  // Vietnamese
        "zh-Hant", // Chinese Traditional
        "zh",      // Chinese (Simplified)
    )

    @JvmStatic
    fun main(args: Array<String>) {
        // runBlocking lets the plain JVM entry point wait until the suspending generateAll has
        // finished every locale.
        runBlocking {
            println("🚀 Android Localization Generator Started")
            generateAll()
        }
    }

    suspend fun generateAll() {

        val resDir: File = File("src/main/res")
        // Stops with an IllegalArgumentException before any translation call when the relative res
        // folder cannot be found.
        require(resDir.exists()) {
            "❌ res/ not found. Run this task from the app/ module."
        }

        // English source of truth
        val stringsToTranslate: Map<String, String> =
            readStringsXml(
                File(
                    resDir,
                    "values/strings.xml"
                )
            )

        // ---------------------------------------------------
        // PRE-BATCH ONCE (common for all languages)
        // ---------------------------------------------------

        val sortedEntries: List<Map.Entry<String, String>> =
            stringsToTranslate.toSortedMap().entries.toList()

        // Sorting fixes a stable order, so an index stored here can later be mapped back to its
        // key through sortedEntries. The index travels inside each pair because chunking alone
        // loses the global position.
        val indexedValues: List<Pair<Int, String>> =
            sortedEntries.mapIndexed { idx, e ->
                idx to e.value
            }

        val batches: List<List<Pair<Int, String>>> =
            indexedValues.chunked(BATCH_SIZE)

        // ---------------------------------------------------
        // REUSE ONE TRANSLATOR INSTANCE
        // ---------------------------------------------------

        val translator: AzureTranslator =
            AzureTranslator(
                // -Dlocalization.endpoint=URL points a run at another service, e.g. the stand-in
                System.getProperty("localization.endpoint", AZURE_ENDPOINT),
                AZURE_SUBSCRIPTION_KEYS,
                AZURE_REGION
            )

        // Locales are handled one after another, and every locale reuses the same batches and
        // translator.
        for (targetLocale: String in supportedLanguageCodes) {

            println("📱 $targetLocale...")

            val translatedMap: MutableMap<String, String> = mutableMapOf()

            // Tags with a hyphen are cut to their first part for the translate call, so "fil-PH"
            // sends "fil" and "en-GB" sends "en". pt-BR and zh-Hant are matched first, so they are
            // passed whole.
            val apiLocale: String =
                when {
                    // Handle specific Android locales that need full tag
                    targetLocale.equals("pt-BR", ignoreCase = true) -> "pt-BR"
                    targetLocale.equals("zh-Hant", ignoreCase = true) -> "zh-Hant"
                    // General case: split region for API
                    targetLocale.contains("-") ->
                        targetLocale.split("-")[0]
                    else -> targetLocale
                }

            for (batch: List<Pair<Int, String>> in batches) {

                val texts: List<String> =
                    batch.map { it.second }

                val translatedTexts: List<String> =
                    translator.translate(
                        texts,
                        apiLocale
                    )

                // translatedIdx is the position inside this batch and must line up with the order
                // of translatedTexts. originalIdx recovers the key: global index 73, for example,
                // sits in the second batch at position 23.
                batch.forEachIndexed { translatedIdx, pair ->

                    val originalIdx: Int = pair.first

                    val key: String =
                        sortedEntries[originalIdx].key

                    translatedMap[key] =
                        translatedTexts[translatedIdx]
                }
            }

            // ---------------------------------------------------
            // WRITE FINAL XML AFTER FULL TRANSLATION
            // ---------------------------------------------------

            writeAndroidStringsXml(
                targetLocale,
                translatedMap,
                resDir
            )
        }
    }

    // -------------------------------------------------------------
    // PARSE STRINGS.XML (EXTRACT <string> KEYS)
    // -------------------------------------------------------------

    fun readStringsXml(file: File): Map<String, String> {
        // A missing source file gives an empty map, so no batches are built and each locale still
        // gets a file with an empty resources element.
        if (!file.exists()) return emptyMap()
        val content: String = file.readText()
        // Only string elements whose single attribute is name are matched. The lazy body stops at
        // the first closing tag, which keeps neighbouring entries apart.
        val regex: Regex = Regex(
            """<string\s+name="([^"]+)">([\s\S]*?)</string>""",
            RegexOption.MULTILINE
        )

        val result: MutableMap<String, String> = mutableMapOf()

        regex.findAll(content).forEach { match: MatchResult ->
            val key: String = match.groupValues[1]
            var value: String = match.groupValues[2].trim()

            // Unescape; the ampersand goes last, so "&amp;lt;" stays the text "&lt;", and the
            // resource backslash before an apostrophe is dropped, since xmlEscape adds it back.
            value = value
                .replace("&lt;", "<")
                .replace("&gt;", ">")
                .replace("&quot;", "\"")
                .replace("&apos;", "'")
                .replace("\\'", "'")
                .replace("&amp;", "&")

            // A repeated name overwrites the earlier value, so the last occurrence in the file
            // wins.
            result[key] = value
        }

        return result
    }

    // -------------------------------------------------------------
    // ESCAPE + WRITE ANDROID XML
    // -------------------------------------------------------------

    private fun xmlEscape(text: String): String {
        // The ampersand is replaced first so that the entities added by the later replacements are
        // not escaped a second time. Apostrophes get a backslash, as Android string resources
        // expect.
        return text
            .replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace("'", "\\'")
    }

    fun writeAndroidStringsXml(
        lang: String,
        data: Map<String, String>,
        resDir: File
    ) {

        // ---------------------------------------------------
        // ANDROID RESOURCE FOLDER NAMING
        // ---------------------------------------------------

        val qualifier: String =
            when (lang) {
                "zh-Hant" -> "values-zh-rTW"
                "en" -> "values"
                "zh" -> "values-zh-rCN"
                "en-GB" -> "values-en-rGB"
                "pt-BR" -> "values-pt-rBR"
                else -> {
                    // Any other hyphenated tag becomes a resource qualifier built from its first
                    // two parts, so "fil-PH" gives values-fil-rPH.
                    if (lang.contains("-")) {
                        val parts: List<String> = lang.split("-")
                        val code: String = parts[0]
                        val region: String = parts[1].uppercase()
                        "values-$code-r$region"
                    } else {
                        "values-$lang"
                    }
                }
            }

        val outDir: File = File(resDir, qualifier)
        // mkdirs creates the locale folder when it is absent, and writeText then replaces any
        // strings.xml already there in full.
        outDir.mkdirs()

        val outFile: File = File(outDir, "strings.xml")

        val builder: StringBuilder = StringBuilder()

        builder
            .append("""<?xml version="1.0" encoding="utf-8"?>""")
            .append('\n')

        builder
            .append("<resources>")
            .append('\n')

        // Keys are written in sorted order, so repeated runs give the same file layout.
        data.toSortedMap().forEach {

            val key: String = it.key
            val value: String = it.value

            val escaped: String = xmlEscape(value)

            builder.append(
                "    <string name=\"$key\">$escaped</string>"
            )

            builder.append('\n')
        }

        builder
            .append("</resources>")
            .append('\n')

        outFile.writeText(builder.toString())

        println("   → res/$qualifier/strings.xml")
    }
}
