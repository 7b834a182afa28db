/*
 * Thrown by VoicePcm.finish when the decoded audio is too short or nearly silent.
 */
package ru.taltenix.twa

import java.io.IOException

class VoiceNoSpeech : IOException()
