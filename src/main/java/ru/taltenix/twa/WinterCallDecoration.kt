/*
 * Draws a full-bounds winter backdrop for the call screen: the palette background, faint snow
 * dots, a three-arc garland with colored lights and a wavy snow bank along the bottom, all inside
 * one alpha layer. The companion object reads Flutter's shared preferences to decide whether the
 * decoration is on today and which garland colors to use. The colors are read once, when the
 * drawable is created.
 */
package ru.taltenix.twa

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import androidx.core.graphics.ColorUtils
import java.util.Calendar
import kotlin.math.sin

internal class WinterCallDecoration(
    private val context: Context,
    private val palette: NativeCallScreen.Palette,
) : Drawable() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Read once at construction, so a palette change shows only on a new instance.
     */
    private val lights = colors(context)
    // Applied to the whole drawing as one layer, since each shape sets its own paint alpha.
    private var layerAlpha = 255

    override fun draw(canvas: Canvas) {
        val layer = canvas.saveLayerAlpha(null, layerAlpha)
        canvas.drawColor(palette.background)
        val width = bounds.width().toFloat()
        val height = bounds.height().toFloat()
        val density = context.resources.displayMetrics.density
        paint.style = Paint.Style.FILL
        // White snow on dark palettes, primary-colored snow otherwise.
        val snow = if (palette.dark) Color.WHITE else palette.primary
        // Quasi-random snowflake positions from low-discrepancy sequences.
        repeat(46) { index ->
            val x = width * fraction(0.13f + index * 0.6180339f)
            val y = height * fraction(0.37f + index * 0.7548776f)
            // Alpha cycles from 22 to 71 and radius from 1 to 3.4 dp; index 5 gives alpha 22+15=37
            // and radius 1.8 dp.
            paint.color = ColorUtils.setAlphaComponent(snow, 22 + (index * 13) % 50)
            canvas.drawCircle(x, y, density * (1f + index % 4 * 0.8f), paint)
        }
        // Three quadratic arcs, each a third of the width, start and end 46 dp from the top; the
        // control point 44 dp lower makes each arc dip 22 dp at its middle.
        val sag = 46f * density
        val arc = width / 3f
        val curve = Path().apply {
            moveTo(0f, sag)
            repeat(3) { segment ->
                quadTo(arc * (segment + 0.5f), sag + 22f * density * 2, arc * (segment + 1), sag)
            }
        }
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 1.4f * density
        paint.color = ColorUtils.setAlphaComponent(palette.secondary, 110)
        canvas.drawPath(curve, paint)
        paint.style = Paint.Style.FILL
        // Eighteen lights, six per arc: ratio (index+0.5)/6 holds the arc in its whole part and
        // the position t in its fraction, and y follows the arc's parabola 4·22dp·t(1−t), shifted
        // 6 dp lower so the lights hang under the wire. Index 9: ratio 1.583, t 0.583, x 1.583
        // arcs.
        repeat(18) { index ->
            val drop = index + 0.5f
            val ratio = drop / 18f * 3f
            val t = ratio - ratio.toInt()
            val x = ratio * arc
            val y = 4f * (22f * density) * t * (1 - t) + sag + 6f * density
            val color = lights[index % lights.size]
            // A wide faint halo first, then the solid 3.2 dp bulb on top.
            paint.color = ColorUtils.setAlphaComponent(color, 50)
            canvas.drawCircle(x, y, 8f * density, paint)
            paint.color = color
            canvas.drawCircle(x, y, 3.2f * density, paint)
        }
        // 25 points along a sine wave 16 to 36 dp above the bottom edge, closed along the bottom
        // into a filled bank.
        val ground = Path().apply {
            moveTo(0f, height)
            for (step in 0..24) {
                val x = width * step / 24f
                lineTo(x, height - (sin(step * 0.62f) * 10f + 26f) * density)
            }
            lineTo(width, height)
            close()
        }
        paint.color = ColorUtils.setAlphaComponent(snow, if (palette.dark) 20 else 16)
        canvas.drawPath(ground, paint)
        canvas.restoreToCount(layer)
    }

    /**
     * Kept for the saved layer in draw rather than set on paint.
     */
    override fun setAlpha(alpha: Int) { layerAlpha = alpha }
    /**
     * Affects only what is drawn with paint; the background from drawColor is not filtered.
     */
    override fun setColorFilter(colorFilter: ColorFilter?) { paint.colorFilter = colorFilter }
    @Deprecated("Required by Drawable")
    override fun getOpacity(): Int = PixelFormat.OPAQUE
    private fun fraction(value: Float) = value - value.toInt()

    companion object {
        // A season runs from 1 December to this January day and is named by December's year.
        private const val SEASON_LAST_JANUARY_DAY = 14

        private fun prefs(context: Context) =
            context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)

        // Reads a boolean saved by the Flutter side under the flutter. prefix; a missing key or a
        // value of another type yields fallback.
        private fun flag(context: Context, key: String, fallback: Boolean) =
            runCatching {
                prefs(context).getBoolean("flutter.winter_theme_$key", fallback)
            }.getOrDefault(fallback)

        // False whenever the calls flag is off. Inside the season a matching override decides,
        // else the enabled or early flag; outside it the early flag alone decides, since the
        // return in the else branch exits enabled itself. On 10 January the season is the previous
        // year, so an override "<that year>:off" gives false and one for any other year is
        // ignored.
        fun enabled(context: Context): Boolean =
            flag(context, "calls", true) &&
                Calendar.getInstance().let {
                    val month = it.get(Calendar.MONTH)
                    val day = it.get(Calendar.DATE)
                    val season = when {
                        month == Calendar.DECEMBER -> it.get(Calendar.YEAR)
                        month == Calendar.JANUARY && day <= SEASON_LAST_JANUARY_DAY -> it.get(Calendar.YEAR) - 1
                        else -> return flag(context, "early", false)
                    }
                    // The override is stored as "<season year>:<state>" and only applies to the current season.
                    runCatching {
                        prefs(context).getString("flutter.winter_theme_season_override", "")
                    }.getOrNull().orEmpty().split(":").let { override ->
                        if (override.size == 2 && override[0] == season.toString()) {
                            override[1] == "on"
                        } else {
                            flag(context, "enabled", true) || flag(context, "early", false)
                        }
                    }
                }

        // Picks the garland colors by the saved palette name; an unknown, missing or unreadable
        // name gives the last set. Every set has at least three colors, which draw cycles through
        // by index.
        fun colors(context: Context) = when (
            runCatching {
                prefs(context).getString("flutter.winter_theme_garland_palette", "")
            }.getOrNull()
        ) {
            "aurora" -> intArrayOf(0xFF7BE0C3.toInt(), 0xFF8AA8FF.toInt(), 0xFFD58CFF.toInt(), 0xFFFF9FCF.toInt())
            "forest" -> intArrayOf(0xFF7FD69A.toInt(), 0xFFF2D27A.toInt(), 0xFF4FB286.toInt())
            "warm" -> intArrayOf(0xFFFFDF9D.toInt(), 0xFFF4AB6A.toInt(), 0xFFFFF0C9.toInt())
            "candy" -> intArrayOf(0xFFFF8FA3.toInt(), 0xFFFFFFFF.toInt(), 0xFFFF5D73.toInt())
            "frost" -> intArrayOf(0xFF93C9E9.toInt(), 0xFFA9DACA.toInt(), 0xFFD2B9F1.toInt())
            "rainbow" -> intArrayOf(0xFFFF7A7A.toInt(), 0xFFFFB25E.toInt(), 0xFFFFE36E.toInt(), 0xFF7FD88F.toInt(), 0xFF6FB8FF.toInt(), 0xFFB78CFF.toInt())
            "sapphire" -> intArrayOf(0xFF4C8DFF.toInt(), 0xFFBFE0FF.toInt(), 0xFF2F5FD0.toInt(), 0xFFFFFFFF.toInt())
            else -> intArrayOf(0xFFF18A7F.toInt(), 0xFFF2C580.toInt(), 0xFF88D6B9.toInt())
        }
    }
}
