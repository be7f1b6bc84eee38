/*
 * Holds the choices for a miniature-character video (duration cap, ordered actions, scene,
 * full-body flag, team name) and turns them into an English generation prompt for a chosen
 * VideoModel. problem() returns an Italian error message or null, and prompt() calls it first and
 * throws if it gets a message. prompt() then builds the text from the environment, a per-action
 * timeline and continuity rules. timeline() splits maxSeconds among the actions, and
 * toJson/fromJson store and restore the settings by enum name.
 */
package it.zentenix.core

import org.json.JSONArray
import org.json.JSONObject

data class VideoEditor(
    val maxSeconds: Int = 4,
    val actions: List<VideoAction> = listOf(VideoAction.ICE_CREAM),
    val environment: VideoEnvironment = VideoEnvironment.WINDOW,
    val completeBody: Boolean = true,
    val team: String = ""
) {
    /**
     * At least 4 seconds, or the sum of the actions' own durations when that is larger.
     */
    val minimumSeconds get() = maxOf(4, actions.sumOf { it.seconds })
    val title get() = "${environment.title} · ${actions.joinToString(" → ") { it.title }}"

    /**
     * Checks run in order and the first failing one's message wins, so an unavailable model is
     * reported before any action or duration problem; null means prompt() will not throw.
     */
    fun problem(model: VideoModel): String? = when {
        model !in VideoModel.available ->
            "MiniMax non è più disponibile per nuove generazioni. Scegli un altro motore."
        // The team name is checked only when the flag action is chosen: it must be non-blank, at
        // most 60 characters and without control characters, because it is inserted into the
        // prompt.
        VideoAction.TEAM_FLAG in actions && (team.isBlank() || team.length > 60 || team.any(Char::isISOControl)) ->
            "Inserisci il nome della squadra per la bandiera (massimo 60 caratteri)."
        actions.isEmpty() -> "Scegli almeno un’azione."
        actions.distinct().size != actions.size -> "Ogni azione può comparire una sola volta."
        minimumSeconds > model.maxSeconds ->
            "La sequenza richiede $minimumSeconds s, ma ${model.title} arriva a ${model.maxSeconds} s. Rimuovi qualche azione o scegli un motore con durata maggiore."
        maxSeconds !in 4..model.maxSeconds -> "Con ${model.title} scegli da 4 a ${model.maxSeconds} secondi."
        maxSeconds < minimumSeconds ->
            "Per queste azioni servono almeno $minimumSeconds secondi. Aumenta il massimo o rimuovi un’azione."
        else -> null
    }

    /**
     * When the model's minimum length exceeds maxSeconds, the longer length is requested, and
     * prompt() asks for the final pose to be held after maxSeconds.
     */
    fun generatedSeconds(model: VideoModel) = maxOf(maxSeconds, model.minSeconds)

    fun timeline(): List<VideoBeat> {
        if (actions.isEmpty() || maxSeconds < minimumSeconds) return emptyList()
        var start = 0
        // Example: actions of 2 s and 3 s with maxSeconds 8 give extra 3; each beat gets 1 more
        // and the first gets the remainder 1, so beats are 0–4 and 4–8, always ending exactly at
        // maxSeconds.
        val extra = maxSeconds - actions.sumOf { it.seconds }
        // Spare seconds are spread evenly; the remainder goes to the first beats.
        return actions.mapIndexed { index, action ->
            val length = action.seconds + extra / actions.size + if (index < extra % actions.size) 1 else 0
            VideoBeat(action, start, start + length).also { start += length }
        }
    }

    fun prompt(model: VideoModel): String {
        // Once this passes, actions is non-empty and maxSeconds covers minimumSeconds, so the
        // timeline appended below has at least one beat.
        problem(model)?.let { throw IllegalArgumentException(it) }
        return buildString {
            append("A ")
            append(generatedSeconds(model))
            append("-second continuous cinematic video directly based on the provided reference photo. ")
            append("Accurately preserve the person's identity, gender, exact facial features, hairstyle and current clothing. Transform them into a tiny hyper-realistic miniature character with a stylized, slightly oversized head. ")
            append("The miniature character is ${environment.direction}. ")
            append("Opening shot: from the very first frame at 0s, show the character already transformed into a miniature inside the selected environment described above, with the first action beginning immediately. Use the supplied photo only to identify the person and preserve their appearance. Do not open with, display, freeze on or reproduce the original reference photograph, its framing, original background or full-size person. No photo intro, slideshow, before-and-after reveal, crossfade or visible shrinking or morphing transition. ")
            if (completeBody) append("Show a complete full-body character from head to feet. Reconstruct any arms, hands, fingers, legs or feet missing from or cropped out of the reference photo; infer plausible matching clothing and footwear. Use coherent natural anatomy, exactly two arms and two legs, five fingers on each hand, correct joints and proportions, no duplicate or fused limbs. Keep the entire body visible and the person's recognizable face consistent throughout. ")
            else append("Preserve the visible body as represented in the reference; do not explicitly reconstruct missing body parts. ")
            append("Perform these actions in this exact order within the first $maxSeconds seconds, smoothly transitioning expressions rather than mixing them simultaneously: ")
            timeline().forEach { beat ->
                append("[${beat.from}s–${beat.until}s] ${beat.action.direction} ")
                if (beat.action == VideoAction.TEAM_FLAG) {
                    // JSONObject.quote wraps the trimmed name in double quotes and escapes it,
                    // keeping the team text delimited inside the prompt.
                    append("The flag belongs to the sports team named ${JSONObject.quote(team.trim())}; use that team's recognizable official colors and emblem on the flag. ")
                }
            }
            // Matches generatedSeconds: this sentence appears only when the model forces a clip
            // longer than the chosen maximum.
            if (generatedSeconds(model) > maxSeconds) append("After ${maxSeconds}s, hold the final pose; all actions must already be complete. ")
            if (actions.size > 1) append(
                "Preserve props, body and spatial continuity between actions. Before any gesture requiring free hands, naturally place previously held objects on a nearby stable surface. Stand up or sit down naturally when the next action requires it; never teleport, duplicate objects or overlap incompatible gestures. "
            )
            append("Use one unbroken shot, consistent miniature scale, photorealistic textures, cinematic detail, smooth natural motion, no cuts, no text or watermarks.")
        }
    }

    /**
     * Actions and environment are saved by enum name so fromJson can restore them with valueOf.
     */
    fun toJson() = JSONObject()
        .put("max_seconds", maxSeconds)
        .put("actions", JSONArray(actions.map { it.name }))
        .put("environment", environment.name)
        .put("complete_body", completeBody)
        .put("team", team)
        .toString()

    companion object {
        // Any failure, such as a missing key, a wrong type, an unknown enum name or an over-long
        // action list, yields the default editor instead of an exception.
        fun fromJson(raw: String): VideoEditor = runCatching {
            val json = JSONObject(raw)
            val names = json.getJSONArray("actions")
            // Limits the array before parsing; because the names must be distinct enum names, a
            // longer list could only contain repeats.
            require(names.length() <= VideoAction.entries.size)
            // Duplicates are dropped and maxSeconds is clamped to 4..30, but the team name and
            // model limits are left for problem() to check.
            VideoEditor(
                maxSeconds = json.getInt("max_seconds").coerceIn(4, 30),
                actions = List(names.length()) { VideoAction.valueOf(names.getString(it)) }.distinct(),
                environment = VideoEnvironment.valueOf(json.getString("environment")),
                completeBody = json.optBoolean("complete_body", true),
                team = json.optString("team", "")
            )
        }.getOrDefault(VideoEditor())
    }
}
