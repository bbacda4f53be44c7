/*
 * Shows a full-screen dark green splash with a centred 200 dp logo, then calls onNavigate with
 * false after two seconds. The preview renders it inside the app theme with the default no-op
 * callback.
 */
package com.example.tag_app

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.example.tag_app.ui.theme.TagAppTheme
import kotlinx.coroutines.delay

/**
 * Экран заставки с логотипом и переходом в приложение.
 */
@Composable
fun SplashScreen(onNavigate: (Boolean) -> Unit = {}) {
    // Основной контейнер заставки с темно-зеленым фоном
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF1B5E20)),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Логотип приложения
        Image(
            painter = painterResource(id = R.drawable.ic_oil_rig),
            contentDescription = "Иконка добычи нефти",
            modifier = Modifier.size(200.dp)
        )
    }

    // Переход в основное приложение после задержки
    LaunchedEffect(Unit) {
        // Keyed on Unit, this effect starts once when the screen enters composition and is not
        // restarted by recomposition. If the screen leaves before the delay ends, the effect is
        // cancelled and onNavigate is never called.
        delay(2000)
        onNavigate(false)
    }
}

@Preview(showBackground = true)
@Composable
fun SplashScreenPreview() {
    TagAppTheme {
        SplashScreen()
    }
}
