package ru.taltenix.twa

import java.io.IOException

/** Неустранимая ошибка загрузки файла пользователя. */
internal class UserDownloadPermanentException(message: String) : IOException(message)
