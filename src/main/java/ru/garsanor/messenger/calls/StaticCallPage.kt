/*
 * Loads the bundled call page from the app's assets, checks that it holds only the expected fixed
 * set of script tags, and rewrites it. Each script is wrapped in an inert template element, and
 * one deferred preload script is added just before the head closes.
 */
package ru.garsanor.messenger.calls

import android.content.Context
import ru.garsanor.messenger.notifications.CallResolutionDiagnostics

object StaticCallPage {
    const val origin = "https://appassets.androidplatform.net"
    const val url = "$origin/element-call/index.html"
    const val bridgeName = "ryadomWidget"

    fun html(context: Context): String {
        val original = context.assets.open("element-call/index.html")
            .bufferedReader(Charsets.UTF_8)
            .use { it.readText() }
        // The lazy match makes each script element a separate result instead of one span from the
        // first opening tag to the last closing tag.
        val scripts = Regex("<script\\b[^>]*>[\\s\\S]*?</script>").findAll(original).toList()
        check(scripts.size in 4..5)
        check(original.count { it == '<' } < 100)
        check(scripts.count { it.value.contains("src=\"/garsanor-call-host.js\"") } == 1)
        check(scripts.count { it.value == "<script>window.global = window;</script>" } == 1)
        check(scripts.count { it.value.startsWith("<script>if (!Promise.withResolvers)") } == 1)
        check(scripts.count { it.value.contains("type=\"module\"") && it.value.contains("src=\"./assets/index-garsanor-23acfcde7bc0.js\"") } == 1)
        val qaEnabled = CallResolutionDiagnostics.enabled(context)
        check(scripts.count { it.value.contains("src=\"/qa-call-media.js\"") } == if (qaEnabled && scripts.size == 5) 1 else 0)
        check(scripts.size == 4 || qaEnabled)
        // A single head close tag guarantees that the final replace inserts the preload script
        // exactly once.
        check(original.contains("<div id=\"root\"></div>") && original.split("</head>").size == 2)

        var html = original
        scripts.forEach { script ->
            html = html.replace(script.value, "<template data-garsanor-call-script>${script.value}</template>")
        }
        return html.replace(
            "</head>",
            "<script src=\"/garsanor-call-preload.js\" defer></script></head>",
        )
    }
}
