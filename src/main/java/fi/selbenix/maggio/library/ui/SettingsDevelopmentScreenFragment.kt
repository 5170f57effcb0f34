/*
 * Builds a Compose column from the development-screen items of the app config and evaluates their
 * scripts in one engine that lives from view creation until the view is destroyed. Tapping a
 * button evaluates its script and then evaluates every text script again. The new strings go into
 * Compose state so the column redraws with them. Text and button rows read their label from that
 * list by the item's position.
 */
package fi.selbenix.maggio.library.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.fragment.app.Fragment
import fi.selbenix.common.Log
import fi.selbenix.common.javascript.JavaScriptEngine
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.model.SettingsDevelopmentScreenConfig
import fi.selbenix.maggio.library.standalone.databinding.FragmentSettingsDevelopmentScreenBinding

/**
 * The appconfig's development screen: a text item shows its script's value, a button item runs
 * its script. The scripts share one engine, so a button's script can change what the texts show.
 */
class SettingsDevelopmentScreenFragment : Fragment() {
    /**
     * Held in a field only so onDestroyView can close it; it is null before the view exists and
     * after it is gone.
     */
    private var engine: JavaScriptEngine? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = FragmentSettingsDevelopmentScreenBinding.inflate(inflater, container, false)
        val items = Provider.static.userProfile.appConfig?.settingsDevelopmentScreenConfig?.items.orEmpty()
        val engine = JavaScriptEngine().also { engine = it }

        // A failing script is logged, and its exception message is shown in place of a value, so
        // one bad script does not stop the screen from being built.
        fun run(script: String): Any? = try {
            engine.evaluate(script)
        } catch (e: Exception) {
            Log.error(e)
            e.message
        }

        // Returns one string per item in item order, so the list lines up with item positions; a
        // Text item "Build" whose script gives 42 becomes "Build: 42", while a button keeps its
        // plain text.
        fun texts() = items.map { if (it is SettingsDevelopmentScreenConfig.Item.Text) "${it.text}: ${run(it.script)}" else it.text }

        binding.composeView.setContent {
            // remember keeps the strings across recompositions; only a button tap replaces them.
            var texts by remember { mutableStateOf(texts()) }
            MaterialTheme {
                Surface {
                    Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp)) {
                        items.forEachIndexed { index, item ->
                            when (item) {
                                is SettingsDevelopmentScreenConfig.Item.Text -> Text(texts[index], Modifier.padding(vertical = 8.dp))
                                is SettingsDevelopmentScreenConfig.Item.Button -> Button(onClick = {
                                    run(item.script)
                                    texts = texts()
                                }) { Text(texts[index]) }
                            }
                        }
                    }
                }
            }
        }
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        engine?.close()
        engine = null
    }
}
