/*
 * Helpers for bitmaps, a shared Gson, starting activities and time text.
 */
package com.galvivo.utils.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import androidx.core.content.ContextCompat
import com.galvivo.utils.GlobalApp
import com.google.gson.Gson

object BitmapUtils {
    /** Decodes an image resource; a drawable that is not an image (an xml shape) is drawn into a bitmap. */
    @JvmStatic
    fun decodeResource(resId: Int): Bitmap? {
        val context = GlobalApp.getContext()
        // Returns null for drawables that are not bitmap images, such as shapes and vectors; those
        // are drawn into a bitmap below.
        BitmapFactory.decodeResource(context.resources, resId)?.let { return it }
        val drawable = ContextCompat.getDrawable(context, resId) ?: return null
        // A shape without its own size reports -1, so each side is kept at least 1 px.
        val bitmap = Bitmap.createBitmap(maxOf(1, drawable.intrinsicWidth), maxOf(1, drawable.intrinsicHeight), Bitmap.Config.ARGB_8888)
        drawable.setBounds(0, 0, bitmap.width, bitmap.height)
        drawable.draw(Canvas(bitmap))
        return bitmap
    }
}

object GsonHelper {
    private val gson = Gson()
    /**
     * One Gson is reused everywhere instead of one per call.
     */
    @JvmStatic fun getInstance() = gson
}

object IntentUtils {
    @JvmStatic
    fun startActivity(context: Context, intent: Intent) {
        // Starting an activity from a context that is not an Activity needs the new-task flag, or
        // the platform throws.
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }
}

/**
 * Minutes are not wrapped into hours, so 3725000 ms gives 62:05.
 */
object StringUtils {
    /** Milliseconds as mm:ss. */
    @JvmStatic
    fun formatTime(ms: Int): String = String.format("%02d:%02d", ms / 60000, ms / 1000 % 60)
}
