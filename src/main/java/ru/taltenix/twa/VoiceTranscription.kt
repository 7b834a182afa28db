package ru.taltenix.twa

private const val MODEL_BYTES = 59_707_625L
private const val MODEL_SHA256 = "422f1ae452ade6f30a004d7e5c6a43195e4433bc370bf23fac9cc591f01a8898"
private const val MODEL_URL =
    "https://huggingface.co/ggerganov/whisper.cpp/resolve/c521a4b02f422512d734391fdf08bb08c0862f68/ggml-base-q5_1.bin"

/**
 * Two lowercase hex digits per byte, matching the MODEL_SHA256 format.
 */
private fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }
