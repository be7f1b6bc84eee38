/*
 * Lists three audio API modes: automatic, transcription or chat completions.
 */
package it.zentenix.core

enum class AudioApi { AUTOMATIC, TRANSCRIPTION, CHAT_COMPLETIONS }
