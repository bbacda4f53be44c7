/*
 * Shows the entry screen for ТБО intake: a title, a short prompt and one large green round button
 * that opens TboTripCreationActivity. TboActivity sets TboScreen as its content inside
 * TagAppTheme, and the preview renders the same composable for the design tool.
 */
package com.example.tag_app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.tag_app.ui.theme.TagAppTheme

@Composable
fun TboScreen(modifier: Modifier = Modifier) {
    // The context is read during composition because composition locals cannot be read inside the
    // onClick lambda; the lambda captures it to build the Intent.
    val context = LocalContext.current

    // The caller's modifier is extended, not replaced, so anything passed in is applied before
    // fillMaxSize and the 24 dp padding; the centered arrangement places all three children in the
    // middle of the screen.
    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Заголовок
        Text(
            text = "Приём ТБО",
            style = MaterialTheme.typography.headlineLarge,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(bottom = 48.dp)
        )

        // Текст под заголовком
        Text(
            text = "Создайте новый рейс",
            fontSize = 16.sp,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(bottom = 48.dp)
        )

        // Большая круглая кнопка "+"
        Button(
            onClick = {
                // Открываем экран создания рейса
                val intent = Intent(context, TboTripCreationActivity::class.java)
                context.startActivity(intent)
            },
            modifier = Modifier.size(120.dp), // Увеличиваем размер кнопки
            colors = ButtonDefaults.buttonColors(
                containerColor = Color(0xFF4CAF50)
            )
        ) {
            // Используем иконку
            Icon(
                imageVector = Icons.Default.Add,
                contentDescription = "Создать рейс",
                modifier = Modifier.size(96.dp), // Увеличиваем иконку
                tint = Color.White
            )
        }
    }
}

/**
 * The preview wraps the screen in TagAppTheme so that MaterialTheme.typography resolves the same
 * way it does in the running activity.
 */
@Preview(showBackground = true, showSystemUi = true)
@Composable
fun TboScreenPreview() {
    TagAppTheme {
        TboScreen()
    }
}

/**
 * No state is saved or restored, so the screen is rebuilt from scratch whenever the activity is
 * recreated.
 */
class TboActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // TagAppTheme must wrap TboScreen so that the title's headlineLarge style comes from the
        // app theme.
        setContent { TagAppTheme { TboScreen() } }
    }
}
