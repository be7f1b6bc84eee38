package it.zentenix.core

import org.json.JSONException
import org.json.JSONObject

@Throws(JSONException::class)
fun applyProviderOptions(body: JSONObject, config: ProviderConfig, model: String) {
    // Options apply only when fast mode is on and the provider is OpenRouter.
    if (!config.fastMode || !config.isOpenRouter) return
    body.put(
        "provider",
        JSONObject().put("sort", "latency"),
    )
    // Reasoning is switched off only for these listed models; the name is trimmed before matching.
    if (model.trim() in setOf(
            "deepseek/deepseek-v4.1-flash",
            "google/gemini-2.5-flash",
            "google/gemini-2.5-flash-lite",
        )
    ) {
        body.put(
            "reasoning",
            JSONObject().put("enabled", false),
        )
    }
}
