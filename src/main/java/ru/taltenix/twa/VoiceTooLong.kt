/*
 * Thrown when audio exceeds the declared-duration or decoded-sample limit.
 */
package ru.taltenix.twa

import java.io.IOException

class VoiceTooLong : IOException()
