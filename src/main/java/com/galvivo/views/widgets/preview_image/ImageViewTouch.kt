package com.galvivo.views.widgets.preview_image

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

/** The image of the full-screen preview. */
class ImageViewTouch(context: Context, attrs: AttributeSet?) : AppCompatImageView(context, attrs)
