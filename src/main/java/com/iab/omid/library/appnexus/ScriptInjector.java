/*
 * Inserts an inline JavaScript block into an HTML document. It first records every HTML comment
 * span. It then tries a fixed sequence of b_2 pattern-based insertions, each given those spans.
 * The first insertion that succeeds supplies the result, and if none succeeds the script is placed
 * before the whole document.
 */
package com.iab.omid.library.appnexus;

import com.iab.omid.library.appnexus.d.e;

import java.util.ArrayList;
import java.util.regex.Pattern;

public final class ScriptInjector {
    public static String injectScriptContentIntoHtml(String scriptContent, String html) {
        Pattern pattern = b_2.a;
        String scriptTag = new StringBuilder("<script type=\"text/javascript\">").append(scriptContent).append("</script>").toString();
        e.a(html, "HTML is null or empty");
        // Collect the [start, end] ranges of all HTML comments.
        ArrayList<int[]> arrayList = new ArrayList<>();
        int length = html.length();
        int i = 0;
        while (i < length) {
            int indexOf = html.indexOf("<!--", i);
            if (indexOf >= 0) {
                // The search for the closer starts at the opener itself, so "<!-->" counts as a
                // closed comment with range [0, 2].
                i = html.indexOf("-->", indexOf);
                if (i >= 0) {
                    arrayList.add(new int[]{indexOf, i});
                    // Resumes scanning just past the three-character closer.
                    i += 3;
                } else {
                    // An unclosed comment is taken to run to the end of the document, which also
                    // ends the scan.
                    arrayList.add(new int[]{indexOf, length});
                    i = length;
                }
            } else {
                i = length;
            }
        }
        int[][] commentRanges = (int[][]) arrayList.toArray(new int[arrayList.size()][]);
        int length2 = html.length();
        // Presized for the HTML plus one copy of the tag, with 16 spare characters.
        StringBuilder sb = new StringBuilder(scriptTag.length() + length2 + 16);
        // The seven calls run in this order, and && stops at the first that returns true, leaving
        // its output in sb; b_2.b and b_2.a use different patterns.
        if (!b_2.b(html, sb, b_2.b, scriptTag, commentRanges) && !b_2.a(html, sb, b_2.a, scriptTag, commentRanges) && !b_2.b(html, sb, b_2.d, scriptTag, commentRanges) && !b_2.a(html, sb, b_2.c, scriptTag, commentRanges) && !b_2.b(html, sb, b_2.f, scriptTag, commentRanges) && !b_2.a(html, sb, b_2.e, scriptTag, commentRanges) && !b_2.a(html, sb, b_2.g, scriptTag, commentRanges)) {
            // Fallback: for html "x" the result is the script tag followed by "x".
            return scriptTag.concat(String.valueOf(html));
        }
        return sb.toString();
    }
}
