/*
 * Lets the user edit the provider configuration on a local copy of state.config, which nothing
 * else sees until Save hands it to vm.saveConfig. The connection test sends the same unsaved copy
 * to vm.testConfig. The data section exports through a create-document picker whose chosen uri
 * goes to vm.export. Erasing needs a confirmation dialog before vm.erase runs. Busy disables save,
 * test, export and erase, while status, success and notice report results from the view model.
 */
package it.zentenix.app

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import it.zentenix.core.AudioApi

/**
 * Every provider setting, edited on a copy that Save stores and Test tries; then export and erase
 * of the personal data.
 */
@Composable
fun SettingsScreen(state: UiState, vm: AssistantViewModel) {
    // The copy starts again from the stored config whenever it changes (load, save, erase).
    var config by remember(state.config) { mutableStateOf(state.config) }
    // Controls the erase dialog; only its confirm button calls vm.erase.
    var erasing by remember { mutableStateOf(false) }
    // A null uri means the picker was cancelled, and nothing is exported.
    val export = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri ->
        uri?.let(vm::export)
    }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        SectionLabel("IMPOSTAZIONI")
        Text("Provider AI", style = MaterialTheme.typography.displaySmall)
        // Each edit replaces config with a modified copy, which recomposes the fields; the stored
        // config stays as it is until Save.
        Field("URL base", config.baseUrl) { config = config.copy(baseUrl = it) }
        Field("Modello principale", config.model) { config = config.copy(model = it) }
        // PasswordVisualTransformation only masks the key on screen; config.apiKey still holds the
        // plain text that Save passes on.
        OutlinedTextField(
            value = config.apiKey,
            onValueChange = { config = config.copy(apiKey = it) },
            label = { Text("API key") },
            visualTransformation = PasswordVisualTransformation(),
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        Field("Modello per le foto", config.visionModel) { config = config.copy(visionModel = it) }
        Field("Modello audio", config.audioModel) { config = config.copy(audioModel = it) }
        SectionLabel("TRASCRIZIONE AUDIO")
        listOf(
            AudioApi.AUTOMATIC to "Automatica",
            AudioApi.TRANSCRIPTION to "Endpoint di trascrizione",
            AudioApi.CHAT_COMPLETIONS to "Chat completions",
        ).forEach { (api, label) ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Exactly one option shows as selected when config.audioApi is one of these three
                // values.
                RadioButton(selected = config.audioApi == api, onClick = { config = config.copy(audioApi = api) })
                Text(label, style = MaterialTheme.typography.bodyMedium)
            }
        }
        Toggle("Riprova con un modello audio più piccolo", config.audioFallback) { config = config.copy(audioFallback = it) }
        SectionLabel("PREFERENZE")
        Toggle("Ricorda i dati nei cassetti", config.remember) { config = config.copy(remember = it) }
        Toggle("Modalità veloce", config.fastMode) { config = config.copy(fastMode = it) }
        Toggle("Mostra la risposta mentre arriva", config.streamAnswers) { config = config.copy(streamAnswers = it) }
        Toggle("Instradamento JEV (solo OpenRouter)", config.jevRouting) { config = config.copy(jevRouting = it) }
        Toggle("Ricerca web (solo OpenRouter globale)", config.webSearch) { config = config.copy(webSearch = it) }
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Both buttons send the current copy, so testing does not require saving first, and
            // neither runs while busy.
            Button(onClick = { vm.saveConfig(config) }, enabled = !state.busy) { Text("Salva") }
            OutlinedButton(onClick = { vm.testConfig(config) }, enabled = !state.busy) { Text("Prova connessione") }
        }
        if (state.busy && state.status.isNotBlank()) Text(state.status, color = cyan, style = MaterialTheme.typography.bodySmall)
        // Shown whenever the view model sets success, whether or not busy.
        state.success?.let { Text(it, color = cyan, style = MaterialTheme.typography.bodyMedium) }
        Notice(state.notice, vm)
        SectionLabel("I TUOI DATI")
        // The name is only the picker's suggestion; the user can change it.
        OutlinedButton(onClick = { export.launch("zentenix-export.json") }, enabled = !state.busy, modifier = Modifier.fillMaxWidth()) {
            Text("Esporta ricordi e conversazioni")
        }
        OutlinedButton(
            onClick = { erasing = true },
            enabled = !state.busy,
            colors = ButtonDefaults.outlinedButtonColors(contentColor = alert),
            modifier = Modifier.fillMaxWidth().padding(bottom = 16.dp),
        ) { Text("Elimina tutti i dati") }
    }
    // Declared outside the Column so the dialog overlays the page; dismissing or cancelling just
    // clears erasing.
    if (erasing) {
        AlertDialog(
            onDismissRequest = { erasing = false },
            title = { Text("Eliminare tutti i dati?") },
            text = { Text("Cassetti, ricordi, conversazioni e API key saranno cancellati da questo dispositivo.") },
            confirmButton = { TextButton(onClick = { vm.erase(); erasing = false }) { Text("Elimina", color = alert) } },
            dismissButton = { TextButton(onClick = { erasing = false }) { Text("Annulla") } },
        )
    }
}

@Composable
private fun Field(label: String, value: String, onChange: (String) -> Unit) {
    // singleLine keeps Enter from adding a newline to URLs or model names.
    OutlinedTextField(value, onChange, label = { Text(label) }, singleLine = true, modifier = Modifier.fillMaxWidth())
}

@Composable
private fun Toggle(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
        // The switch reports the new value to onChange, which the caller stores in its copy of
        // config.
        Switch(checked, onChange)
    }
}
