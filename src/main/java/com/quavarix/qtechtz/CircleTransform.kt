/*
 * Turns each bitmap Picasso passes in into a square of its shorter side that is opaque only inside
 * the inscribed circle. transform crops the centred square, paints it through a clamped
 * BitmapShader onto a new ARGB_8888 bitmap and recycles its inputs, and key names this
 * transformation in Picasso's cache.
 */
package com.quavarix.qtechtz

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Shader

import com.squareup.picasso.Transformation

/**
 * Cuts the largest centred circle out of a bitmap; outside it the result is transparent.
 */
class CircleTransform : Transformation {
    override fun transform(source: Bitmap): Bitmap {
        val size = Math.min(source.width, source.height)
        // An 80x60 source gives size 60, and the crop starts at x 10, y 0.
        val squared = Bitmap.createBitmap(source, (source.width - size) / 2, (source.height - size) / 2, size, size)
        val circle = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val paint = Paint()
        paint.shader = BitmapShader(squared, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        paint.isAntiAlias = true
        val radius = size / 2f
        Canvas(circle).drawCircle(radius, radius, radius, paint)
        if (squared != source) {
            squared.recycle()
        }
        source.recycle()
        return circle
    }

    override fun key(): String {
        return "circle"
    }
}
