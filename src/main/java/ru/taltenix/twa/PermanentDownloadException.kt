package ru.taltenix.twa

import java.io.IOException

/**
 * Private to this file. It is caught by any IOException handler.
 */
private class PermanentDownloadException(message: String) : IOException(message)
