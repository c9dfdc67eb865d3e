/*
 * Shows caller content over a dimmed full-screen backdrop. When isVisible turns true, the backdrop
 * fades in and the content slides up into the centre, and both reverse when it turns false. Both
 * animations share one 300 ms tween. The tree stays composed until the backdrop fade reaches zero,
 * so the exit animation can play out. Taps on the backdrop call the optional onDismiss, and the
 * content box consumes its own taps so they do not reach the backdrop.
 */
package com.syrafen.kailiota.component

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun AnimatedCenterSheet(
    isVisible: Boolean,
    onDismiss: (() -> Unit)? = null,
    content: @Composable () -> Unit
) {
    // Remembered so that both animations reuse the same spec across recompositions.
    val animationSpec = remember {
        tween<Float>(
            durationMillis = 300,
            easing = FastOutSlowInEasing
        )
    }
    
    // 背景透明度动画
    val backgroundAlpha by animateFloatAsState(
        targetValue = if (isVisible) 0.5f else 0f,
        animationSpec = animationSpec,
        label = "background_alpha"
    )
    
    // 内容位移动画
    val offsetY by animateFloatAsState(
        targetValue = if (isVisible) 0f else 600f,
        animationSpec = animationSpec,
        label = "sheet_translation"
    )
    
    // After isVisible turns false, this keeps drawing until alpha reaches 0, which covers the 300
    // ms fade-out. On a first composition with isVisible false, alpha starts at 0 and nothing is
    // composed.
    if (isVisible || backgroundAlpha > 0f) {
        // The dim layer fills the screen and catches dismissing taps. offsetY is applied as dp, so
        // hidden content sits 600 dp below the centre.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = backgroundAlpha))
                .clickablePure { onDismiss?.invoke() }
                .navigationBarsPadding()
        ) {
            // 弹出的内容区域
            Box(
                modifier = Modifier
                    .align(Alignment.Center)
                    .offset(y = offsetY.dp)
                    .fillMaxWidth()
                    .wrapContentHeight()
                    .clickablePure {
                        // 阻止点击事件穿透到背景
                    }
            ) {
                Column(
                    modifier = Modifier.align(Alignment.Center),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    content()
                }
            }
        }
    }
}

// Clickable without a press indication
fun Modifier.clickablePure(onClick: () -> Unit): Modifier =
    this.clickable(interactionSource = null, indication = null) { onClick() }
