/*
 * Builds a speech-bubble outline from a rounded rectangle and a triangle centred on its top edge.
 * The rectangle fills the size below a strip of arrowHeight, and the triangle's tip touches y = 0.
 * Sizes are held in dp and converted with the density passed at outline time. Both pieces go into
 * one path, which is returned as a generic outline.
 */
package com.obdetix.tracerec

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

internal class TopArrowBubbleShape(
    private val cornerRadius: Dp = 12.dp,
    private val arrowWidth: Dp = 16.dp,
    private val arrowHeight: Dp = 8.dp
) : Shape {
    override fun createOutline(size: Size, layoutDirection: LayoutDirection, density: Density): Outline {
        val path = Path()
        val radiusPx = with(density) { cornerRadius.toPx() }
        val arrowWpx = with(density) { arrowWidth.toPx() }
        val arrowHpx = with(density) { arrowHeight.toPx() }

        val rectWidth = size.width
        val rectHeight = size.height

        // 画中间的主矩形区域 (包含圆角)
        path.addRoundRect(
            RoundRect(
                rect = Rect(0f, arrowHpx, rectWidth, rectHeight),
                radiusX = radiusPx,
                radiusY = radiusPx
            )
        )

        // 画顶部的箭头
        val centerX = rectWidth / 2f
        val halfArrowW = arrowWpx / 2f

        // For a 200px-wide bubble with a 16px arrow, the triangle's base runs from x 92 to x 108
        // along the body top, and its peak is at x 100.
        path.moveTo(centerX - halfArrowW, arrowHpx) // 左下角 (这里是气泡主体顶部的左侧)
        path.lineTo(centerX, 0f)                   // 画到上面的顶点
        path.lineTo(centerX + halfArrowW, arrowHpx) // 右下角
        path.close()

        return Outline.Generic(path)
    }
}
