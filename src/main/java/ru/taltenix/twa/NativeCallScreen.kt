/*
 * Builds the native call screen for an activity: a themed column with a caller identity block,
 * optional quick replies and the call action buttons. palette resolves colors from stored
 * preferences, a bundled asset or built-in defaults, and caches the result. create calls palette
 * and systemBars first. It then loads the text and icon typefaces into shared fields, which
 * createLabel, replies and CallAvatar read afterwards, so those helpers rely on create having run.
 * Avatar images are fetched on a background daemon thread, size-checked, downsampled and kept in a
 * shared memory cache keyed by source.
 */
package ru.taltenix.twa

import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.text.InputFilter
import android.util.LruCache
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.view.Window
import android.view.accessibility.AccessibilityNodeInfo
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.core.graphics.ColorUtils

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import java.util.concurrent.Future

import org.json.JSONObject

object NativeCallScreen {
  /**
   * A single daemon thread runs every avatar download, so loads never run in parallel and the
   * thread does not keep the process alive.
   */
  private val avatarExecutor = Executors.newSingleThreadExecutor { runnable ->
    Thread(runnable, "TaltenixCallAvatar").apply { isDaemon = true }
  }
  /**
   * Sized in KiB through sizeOf, so the 2048 limit is about 2 MiB of bitmaps. A 300x300 bitmap at
   * four bytes per pixel is 360,000 bytes and counts as 351 + 1 = 352. The +1 keeps tiny bitmaps
   * from costing zero, and eviction is least-recently-used.
   */
  private val avatars = object : LruCache<String, Bitmap>(2048) {
    override fun sizeOf(key: String, value: Bitmap): Int =
      value.byteCount / 1024 + 1
  }
  /**
   * Holds seven colors, which parsePalette fills in constructor order from the JSON names bgBody,
   * surface, primary, onPrimary, textMain, textSec and border.
   */
  data class Palette(
    val background: Int,
    val surface: Int,
    val primary: Int,
    val onPrimary: Int,
    val text: Int,
    val secondary: Int,
    val border: Int,
  ) {
    /**
     * Decides between light and dark bar icons in systemBars: a background with relative luminance
     * under 0.5 counts as dark.
     */
    val dark: Boolean
      get() = ColorUtils.calculateLuminance(background) < 0.5
  }

  /**
   * Truncates toward zero, so 24 dp at density 2.625 gives 63 px.
   */
  private fun Context.dp(value: Int): Int =
    (value * resources.displayMetrics.density).toInt()

  /**
   * The parsed bundled palette asset, read once and then reused for every later lookup.
   */
  private var palettes: JSONObject? = null
  /**
   * These two hold the last palette built and the theme-plus-stored-JSON key it was built from.
   */
  private var cachedPaletteKey: String? = null
  private var cachedPalette: Palette? = null

  /**
   * Resolves a theme key, then picks colors in this order: the stored palette's native entry for
   * that key, then the bundled asset entry, then a built-in pair. The result is reused until the
   * theme key or the stored JSON changes.
   */
  fun palette(context: Context): Palette {
    val preferences = context.getSharedPreferences(
      "FlutterSharedPreferences",
      Context.MODE_PRIVATE
    )
    // A value of another type stored under this key is read as no stored theme.
    val storedTheme = try {
      preferences.getString("flutter.theme_key", null)
    } catch (_: ClassCastException) {
      null
    }
    val systemDark = (context.resources.configuration.uiMode and
      android.content.res.Configuration.UI_MODE_NIGHT_MASK) ==
      android.content.res.Configuration.UI_MODE_NIGHT_YES
    // An explicit theme other than system wins. With no theme key at all, the dark_mode flag
    // decides, and otherwise the system night mode does. A stored theme of "system" skips the
    // second branch, because that branch needs a null theme, so the device setting decides.
    val key = when {
      storedTheme != null && storedTheme != "system" -> storedTheme
      storedTheme == null && preferences.all["flutter.dark_mode"] != null ->
        if (preferences.all["flutter.dark_mode"].toString() == "true") "dark" else "light"
      systemDark -> "dark"
      else -> "light"
    }
    val storedPalette = runCatching {
      preferences.getString("flutter.app_color_palette_v1", null)
    }.getOrNull()
    // A dark theme with nothing stored gives "dark:", so a change to either the theme or the raw
    // palette JSON misses the cache.
    val paletteKey = "$key:${storedPalette.orEmpty()}"
    cachedPalette?.let { palette ->
      if (paletteKey == cachedPaletteKey) return palette
    }
    // Any failure in this block is swallowed and falls through to the asset, whether it is
    // malformed JSON, a missing color name or an unparsable color. On success, the return leaves
    // palette directly.
    runCatching {
      val native = storedPalette
        ?.let(::JSONObject)
        ?.optJSONObject("native")
        ?.optJSONObject(key)
      if (native != null) {
        return parsePalette(native).also {
          cachedPaletteKey = paletteKey
          cachedPalette = it
        }
      }
    }
    val source = try {
      val palettes = palettes ?: context.assets
        .open("flutter_assets/assets/native_call_palettes.json")
        .bufferedReader()
        .use { JSONObject(it.readText()) }
        .also { palettes = it }
      // An unknown theme key falls back to the asset's light entry.
      palettes.optJSONObject(key) ?: palettes.getJSONObject("light")
    } catch (_: Exception) {
      // The built-in dark palette follows the resolved theme, as the asset's entries do.
      JSONObject(if (key == "dark") {
        """{"bgBody":"#232425","surface":"#2B2D2E","primary":"#A4BDD1","onPrimary":"#20282F","textMain":"#EDF0F2","textSec":"#B6BEC5","border":"#464C51"}"""
      } else {
        """{"bgBody":"#F5F6F5","surface":"#E9EDEC","primary":"#486986","onPrimary":"#FFFFFF","textMain":"#272D32","textSec":"#5D6770","border":"#D8DFE4"}"""
      })
    }
    return parsePalette(source).also {
      cachedPaletteKey = paletteKey
      cachedPalette = it
    }
  }

  private fun parsePalette(value: JSONObject): Palette =
    Palette(
      parsePaletteColor(value, "bgBody"),
      parsePaletteColor(value, "surface"),
      parsePaletteColor(value, "primary"),
      parsePaletteColor(value, "onPrimary"),
      parsePaletteColor(value, "textMain"),
      parsePaletteColor(value, "textSec"),
      parsePaletteColor(value, "border")
    )

  /**
   * A missing name throws JSONException, and a string that Color.parseColor cannot read throws
   * IllegalArgumentException.
   */
  private fun parsePaletteColor(value: JSONObject, key: String): Int =
    Color.parseColor(value.getString(key))

  /**
   * Typefaces shared by every view built here; textFontAsset records which font file textFont was
   * loaded from.
   */
  private var textFont: Typeface? = null
  private var textFontAsset = ""
  private var iconFont: Typeface? = null

  /**
   * Colors both bars with the palette background and sets the light-bar flags so the icons
   * contrast with it. A light palette sets the flags for dark icons, and a dark palette clears
   * them. Each write is skipped when the value already matches.
   */
  fun systemBars(window: Window, palette: Palette) {
    if (window.statusBarColor != palette.background) {
      window.statusBarColor = palette.background
    }
    if (window.navigationBarColor != palette.background) {
      window.navigationBarColor = palette.background
    }
    @Suppress("DEPRECATION")
    run {
      // The first pass sets the status-bar flag and the second the navigation-bar flag; every
      // other visibility bit is left as it was.
      val flags = window.decorView.systemUiVisibility.let { current ->
        if (palette.dark) {
          current and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
        } else {
          current or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
      }.let { current ->
        if (palette.dark) {
          current and View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR.inv()
        } else {
          current or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
        }
      }
      if (window.decorView.systemUiVisibility != flags) {
        window.decorView.systemUiVisibility = flags
      }
    }
  }

  /**
   * Builds the root column from top to bottom: brand label, a scrolling identity block that takes
   * all spare height, quick replies when reply is given, then the action row. negative, positive
   * and reply are only invoked from click handlers, never while building.
   */
  fun create(
    activity: Activity,
    call: JSONObject?,
    stage: String,
    negative: (() -> Unit)?,
    positive: () -> Unit,
    reply: ((String) -> Unit)? = null,
  ): View {
    val context = activity
    val palette = palette(context)
    systemBars(activity.window, palette)
    val preferences = activity.getSharedPreferences(
      "FlutterSharedPreferences",
      Context.MODE_PRIVATE
    )
    // With this privacy setting on, both the avatar and the caller name are replaced, so no
    // personal data from call reaches the screen.
    val hidePersonalData = preferences.getBoolean(
      "flutter.taltenix_notification_privacy_enabled",
      false
    )
    val avatarUrl = if (hidePersonalData) "" else call?.optString("fromAvatar").orEmpty()
    val caller = if (hidePersonalData) {
      "TALTENIX"
    } else {
      // A missing or blank name and a null call all give the fixed fallback name.
      call?.optString("fromName")?.ifBlank { "TALTENIX" } ?: "TALTENIX"
    }
    val incoming = stage == "incoming"
    val landscape =
      activity.resources.configuration.orientation ==
        android.content.res.Configuration.ORIENTATION_LANDSCAPE
    val font = activity.getSharedPreferences(
      "FlutterSharedPreferences",
      Context.MODE_PRIVATE
    ).getString("flutter.app_font_family", "nunito_sans")
    // Any unknown or missing font key maps to the Nunito Sans file.
    val fontAsset = when (font) {
      "roboto" -> "Roboto-Regular.ttf"
      "noto_sans" -> "NotoSans-Regular.ttf"
      "manrope" -> "Manrope-Regular.ttf"
      else -> "NunitoSans-Regular.ttf"
    }
    // Reloaded only when the chosen file changes; a missing or broken asset leaves the default
    // typeface.
    if (textFont == null || textFontAsset != fontAsset) {
      textFont = try {
        Typeface.createFromAsset(
          activity.assets,
          "flutter_assets/assets/fonts/$fontAsset"
        )
      } catch (_: Exception) {
        Typeface.DEFAULT
      }
      textFontAsset = fontAsset
    }
    // The icon font file never changes, so it is loaded once per process.
    if (iconFont == null) {
      iconFont = try {
        Typeface.createFromAsset(
          activity.assets,
          "flutter_assets/assets/fonts/HugeiconsRounded.ttf"
        )
      } catch (_: Exception) {
        Typeface.DEFAULT
      }
    }
    val root = LinearLayout(context).apply {
      orientation = LinearLayout.VERTICAL
      gravity = Gravity.CENTER_HORIZONTAL
      setPadding(context.dp(24), context.dp(16), context.dp(24), context.dp(20))
      setBackgroundColor(palette.background)
    }

    val brand = createLabel(
      activity,
      "TALTENIX",
      16f,
      palette.primary,
      bold = true
    )
    root.addView(brand, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

    val identity = LinearLayout(context).apply {
      orientation = LinearLayout.VERTICAL
      gravity = Gravity.CENTER
      setPadding(0, context.dp(20), 0, context.dp(20))
    }
    // In landscape the avatar is 72 dp instead of 112 dp, but CallAvatar still downloads at the
    // 112 dp size.
    val avatarSize = context.dp(if (landscape) 72 else 112)
    identity.addView(
      CallAvatar(context, avatarUrl, caller, palette),
      LinearLayout.LayoutParams(avatarSize, avatarSize)
    )
    val title = createLabel(
      activity,
      caller,
      27f,
      palette.text,
      bold = true
    )
    val titleParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
      topMargin = context.dp(20)
    }
    identity.addView(title, titleParams)
    // optBoolean gives false when the key is absent, and a null call also counts as not video.
    val video = call?.optBoolean("isVideo") == true
    // Stage values other than incoming, ended and answering get the generic label.
    val subtitle = when (stage) {
      "incoming" -> if (video) "Входящий видеозвонок" else "Входящий звонок"
      "ended" -> "Звонок завершён"
      "answering" -> "Соединение…"
      else -> if (video) "Видеозвонок" else "Звонок"
    }
    val status = createLabel(
      activity,
      subtitle,
      16f,
      palette.secondary
    )
    identity.addView(
      status,
      LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
        topMargin = context.dp(10)
      }
    )
    // Fill-viewport together with the weight of 1 below lets the identity block use the spare
    // height and scroll when its text no longer fits.
    val identityScroll = ScrollView(context).apply {
      isFillViewport = true
      isVerticalScrollBarEnabled = false
      addView(
        identity,
        ViewGroup.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.WRAP_CONTENT
        )
      )
    }
    root.addView(
      identityScroll,
      LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f)
    )

    if (reply != null) {
      val replies = replies(activity, palette, reply)
      root.addView(
        replies,
        LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
          bottomMargin = context.dp(18)
        }
      )
    }

    val actions = LinearLayout(context).apply {
      orientation = LinearLayout.HORIZONTAL
      gravity = Gravity.CENTER
    }
    // Without negative, the positive button stands alone and its weight of 1 makes it span the
    // row.
    if (negative != null) {
      val negativeButton = createAction(
        activity,
        palette,
        if (incoming) "Отклонить" else "Завершить",
        0xF5BF,
        primaryStyle = false,
        onClick = negative
      )
      actions.addView(
        negativeButton,
        LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply {
          marginEnd = context.dp(8)
        }
      )
    }
    // The open-app label chosen here is matched by string in createAction, which keeps that button
    // tappable more than once.
    val positiveButton = createAction(
      activity,
      palette,
      if (incoming) "Принять" else "Открыть приложение",
      if (incoming) 0xF5B4 else 0xF138,
      primaryStyle = true,
      onClick = positive
    )
    actions.addView(
      positiveButton,
      LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply {
        marginStart = context.dp(8)
      }
    )
    root.addView(
      actions,
      LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    )
    // When enabled, this replaces the plain background color set on root above.
    if (WinterCallDecoration.enabled(context)) {
      root.background = WinterCallDecoration(context, palette)
    }
    return root
  }

  /**
   * Reads the shared textFont, so create must load it before any label is made; Typeface.create
   * derives the bold style from it.
   */
  private fun createLabel(
    activity: Activity,
    value: String,
    size: Float,
    color: Int,
    bold: Boolean = false,
  ): TextView {
    return TextView(activity).apply {
      text = value
      textSize = size
      gravity = Gravity.CENTER
      setTextColor(color)
      typeface = if (bold) Typeface.create(textFont, Typeface.BOLD) else textFont
      maxLines = 2
    }
  }

  /**
   * Returns a round 72 dp icon button with its caption underneath. primaryStyle swaps the fill and
   * glyph colors between primary and surface.
   */
  private fun createAction(
    activity: Activity,
    palette: Palette,
    label: String,
    icon: Int,
    primaryStyle: Boolean,
    onClick: () -> Unit,
  ): View {
    val context = activity
    val group = LinearLayout(context).apply {
      orientation = LinearLayout.VERTICAL
      gravity = Gravity.CENTER_HORIZONTAL
    }
    val button = TextView(context).apply {
      // Detected by comparing with the literal label, so changing that text in create also changes
      // the click and accessibility behaviour here.
      val opensApp = label == "Открыть приложение"
      // The icon code point is drawn as one glyph of the icon font; toChars also handles code
      // points beyond the basic plane.
      text = String(Character.toChars(icon))
      typeface = iconFont
      gravity = Gravity.CENTER
      setTextSize(TypedValue.COMPLEX_UNIT_SP, 28f)
      setTextColor(if (primaryStyle) palette.onPrimary else palette.primary)
      val backgroundShape = GradientDrawable().apply {
        shape = GradientDrawable.OVAL
        setColor(if (primaryStyle) palette.primary else palette.surface)
      }
      // The ripple uses the primary color at alpha 45 out of 255.
      background = RippleDrawable(
        ColorStateList.valueOf(
          ColorUtils.setAlphaComponent(palette.primary, 45)
        ),
        backgroundShape,
        null
      )
      // For call actions, the word for call is appended to the label that screen readers announce.
      contentDescription = if (opensApp) label else "$label звонок"
      isClickable = true
      isFocusable = true
      // Call actions disable themselves after the first tap; opening the app may be repeated.
      setOnClickListener {
        if (label != "Открыть приложение") isEnabled = false
        onClick()
      }
      // Reported as a Button, so accessibility services announce it as one.
      setAccessibilityDelegate(object : View.AccessibilityDelegate() {
        override fun onInitializeAccessibilityNodeInfo(
          host: View,
          info: AccessibilityNodeInfo
        ) {
          super.onInitializeAccessibilityNodeInfo(host, info)
          info.className = android.widget.Button::class.java.name
        }
      })
    }
    group.addView(
      button,
      LinearLayout.LayoutParams(context.dp(72), context.dp(72))
    )
    val caption = createLabel(
      activity,
      label,
      13f,
      palette.secondary
    ).apply {
      // The caption repeats the button's description, so it is hidden from accessibility to avoid
      // reading it twice.
      importantForAccessibility =
        View.IMPORTANT_FOR_ACCESSIBILITY_NO
    }
    group.addView(
      caption,
      LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
        topMargin = context.dp(10)
      }
    )
    return group
  }

  /**
   * Builds a scrolling row of reply chips and a hidden custom-message row. Every path ends in
   * send, whose sent flag is shared by all of them.
   */
  private fun replies(
    activity: Activity,
    palette: Palette,
    onReply: (String) -> Unit,
  ): View {
    val context = activity
    var sent = false
    // Only the first non-blank reply is delivered.
    fun send(value: String) {
      if (sent || value.isBlank()) return
      sent = true
      onReply(value)
    }
    val container = LinearLayout(context).apply {
      orientation = LinearLayout.VERTICAL
    }
    val chips = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
    val scroll = HorizontalScrollView(context).apply {
      isHorizontalScrollBarEnabled = false
      isFillViewport = true
      addView(chips, ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }
    val customRow = LinearLayout(context).apply {
      orientation = LinearLayout.HORIZONTAL
      gravity = Gravity.CENTER_VERTICAL
      visibility = View.GONE
    }
    // Input is capped at 500 characters, and the keyboard's send action routes the text through
    // send.
    val input = EditText(context).apply {
      hint = "Своё сообщение"
      textSize = 15f
      setTextColor(palette.text)
      setHintTextColor(palette.secondary)
      typeface = textFont
      background = repliesPill(activity, palette)
      maxLines = 3
      setPadding(context.dp(16), context.dp(10), context.dp(16), context.dp(10))
      filters = arrayOf(InputFilter.LengthFilter(500))
      imeOptions = EditorInfo.IME_ACTION_SEND
      setOnEditorActionListener { _, actionId, _ ->
        if (actionId == EditorInfo.IME_ACTION_SEND) {
          send(text.toString())
          true
        } else {
          false
        }
      }
    }
    input.inputType = android.text.InputType.TYPE_CLASS_TEXT or
      android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
    customRow.addView(input, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
    val sendChip = repliesChip(
      activity,
      palette,
      "Отправить"
    ) { send(input.text.toString()) }
    customRow.addView(
      sendChip,
      LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
        marginStart = context.dp(8)
      }
    )

    // Each preset text becomes a chip that sends exactly that text.
    IncomingCallPresentation.quickReplies.forEach { value ->
      val chip = repliesChip(activity, palette, value) { send(value) }
      chips.addView(
        chip,
        LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
          marginEnd = context.dp(8)
        }
      )
    }
    // The last chip swaps the chip row for the custom row, focuses the field and asks the input
    // method to show the keyboard. Nothing swaps the rows back.
    chips.addView(
      repliesChip(
        activity,
        palette,
        "Своё сообщение"
      ) {
        customRow.visibility = View.VISIBLE
        scroll.visibility = View.GONE
        input.requestFocus()
        val keyboard = activity.getSystemService(
          Context.INPUT_METHOD_SERVICE
        ) as InputMethodManager
        keyboard.showSoftInput(input, 0)
      },
      LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    )
    container.addView(scroll, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    container.addView(customRow, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    return container
  }

  /**
   * A 22 dp radius is half of the chips' 44 dp minimum height, so a chip of that height has fully
   * round ends.
   */
  private fun repliesPill(activity: Activity, palette: Palette): GradientDrawable =
    GradientDrawable().apply {
      cornerRadius = activity.dp(22).toFloat()
      setColor(palette.surface)
    }

  private fun repliesChip(
    activity: Activity,
    palette: Palette,
    label: String,
    onClick: () -> Unit,
  ): TextView {
    val context = activity
    return TextView(context).apply {
      text = label
      textSize = 14f
      setTextColor(palette.text)
      typeface = textFont
      gravity = Gravity.CENTER
      minHeight = context.dp(44)
      setPadding(context.dp(16), context.dp(8), context.dp(16), context.dp(8))
      background =
        RippleDrawable(
          ColorStateList.valueOf(
            ColorUtils.setAlphaComponent(palette.primary, 45)
          ),
          repliesPill(activity, palette),
          null
        )
      isClickable = true
      isFocusable = true
      setOnClickListener { onClick() }
    }
  }

  /**
   * A circular avatar that shows initials and, once attached, loads an image from source over
   * them, using the shared cache when possible.
   */
  private class CallAvatar(
    context: Context,
    private val source: String,
    caller: String,
    private val palette: Palette,
  ) : FrameLayout(context) {
    private val image = ImageView(context).apply {
      scaleType = ImageView.ScaleType.CENTER_CROP
    }
    private var task: Future<*>? = null

    init {
      background = GradientDrawable().apply {
        shape = GradientDrawable.OVAL
        setColor(palette.surface)
      }
      // The oval background supplies the outline, and clipToOutline clips both children to that
      // circle.
      outlineProvider = ViewOutlineProvider.BACKGROUND
      clipToOutline = true
      contentDescription = "Аватар звонящего"
      // Initials stay visible underneath until the avatar image is loaded.
      val initials = TextView(context).apply {
        // Takes the first letter of up to two whitespace-separated words. "Анна Петрова" gives
        // "АП", and "TALTENIX" gives "T".
        val letters = caller.trim()
          .split(Regex("\\s+"))
          .take(2)
          .mapNotNull { it.firstOrNull()?.toString() }
          .joinToString("")
          .uppercase()
        text = letters
        gravity = Gravity.CENTER
        textSize = 32f
        setTextColor(palette.primary)
        typeface = textFont
        importantForAccessibility =
          View.IMPORTANT_FOR_ACCESSIBILITY_NO
      }
      addView(initials, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
      // Added after the initials, so a loaded image draws over them.
      addView(image, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    /**
     * A blank source means no request is made. A cache hit is shown at once. Otherwise the load
     * runs on the avatar thread and stores its result; it then posts back to this view and sets
     * the image only if the view is still attached.
     */
    override fun onAttachedToWindow() {
      super.onAttachedToWindow()
      if (source.isBlank()) return
      avatars.get(source)?.let { bitmap ->
        image.setImageBitmap(bitmap)
        return
      }
      // Always the largest avatar size, so one cached bitmap serves both orientations.
      val size = context.dp(112)
      task = avatarExecutor.submit {
        val bitmap = loadAvatar(source, size) ?: return@submit
        avatars.put(source, bitmap)
        post {
          if (isAttachedToWindow) image.setImageBitmap(bitmap)
        }
      }
    }

    /**
     * Cancelling with interrupt lets the download and read loops see the flag and stop.
     * Reattaching starts a new load.
     */
    override fun onDetachedFromWindow() {
      task?.cancel(true)
      task = null
      super.onDetachedFromWindow()
    }
  }

  /**
   * Uses two decode passes, first bounds only and then a downsampled decode. Unknown sizes and
   * more than 40 million pixels are rejected, so 8000x6000 = 48,000,000 fails. inSampleSize
   * doubles while one more halving still leaves both sides at least target. With 1000x800 and
   * target 336 it takes 2 (500x400) and stops, since 1000/4 = 250. Any exception or out-of-memory
   * error gives null.
   */
  private fun loadAvatar(source: String, target: Int): Bitmap? =
    try {
      val bytes = downloadAvatarBytes(source) ?: return null
      val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
      BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
      if (bounds.outWidth <= 0 || bounds.outHeight <= 0 ||
        bounds.outWidth.toLong() * bounds.outHeight > 40_000_000L
      ) return null
      val options = BitmapFactory.Options().apply { inSampleSize = 1 }
      while (bounds.outWidth / (options.inSampleSize * 2) >= target &&
        bounds.outHeight / (options.inSampleSize * 2) >= target
      ) {
        options.inSampleSize *= 2
      }
      BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
    } catch (_: Exception) {
      null
    } catch (_: OutOfMemoryError) {
      null
    }

  // Redirects are followed by hand so that every hop stays on HTTPS without
  // credentials in the URL; at most four requests are made.
  private fun downloadAvatarBytes(source: String): ByteArray? {
    // A path starting with a slash is resolved against the fixed HTTPS host.
    val start = if (source.startsWith("/")) "https://app.example$source" else source
    var url = URL(start)
    // Each redirect uses up one of the four passes, so a fourth redirect in a row ends with null.
    repeat(4) {
      if (url.protocol != "https" || url.userInfo != null ||
        Thread.currentThread().isInterrupted) return null
      val connection = url.openConnection() as HttpURLConnection
      connection.instanceFollowRedirects = false
      connection.connectTimeout = 3000
      connection.readTimeout = 3000
      try {
        val code = connection.responseCode
        if (code in 300..399) {
          // Location is resolved relative to the current URL, so relative redirects work. A
          // redirect without this header ends the load.
          url = URL(url, connection.getHeaderField("Location") ?: return null)
          return@repeat
        }
        // Only status 200 is accepted. An unknown length reports -1 and passes here, but
        // readLimited still enforces the cap.
        if (code != HttpURLConnection.HTTP_OK ||
          connection.contentLengthLong > 2 * 1024 * 1024) return null
        // The finally block runs after the body is read, so the connection is disconnected only
        // once readLimited has returned.
        return readLimited(connection.inputStream)
      } finally {
        connection.disconnect()
      }
    }
    return null
  }

  // Reads at most 2 MiB; gives up when the limit is passed or the thread is interrupted.
  private fun readLimited(stream: InputStream): ByteArray? =
    stream.use { input ->
      val buffer = ByteArray(8192)
      val output = ByteArrayOutputStream()
      while (true) {
        val read = input.read(buffer)
        if (read < 0) return output.toByteArray()
        // The limit is checked before writing, so the output never exceeds 2 MiB, and a body of
        // exactly 2 MiB is accepted. With 2,097,000 bytes held, a further 8192-byte read would
        // pass 2,097,152, so the method returns null.
        if (output.size() + read > 2 * 1024 * 1024 ||
          Thread.currentThread().isInterrupted) return null
        output.write(buffer, 0, read)
      }
      null
    }
}
