/*
 * Collects a trip date and one of two trip types, then opens TboPhotoActivity with both values as
 * intent extras. The date and type are held in remembered state inside TboTripCreationScreen. The
 * date starts at the current time and the type starts unset. The date field is read-only and
 * changes only through the picker dialog, which writes back on confirm. The continue button checks
 * both values before building the intent, and TboTripCreationActivity simply hosts the screen
 * inside TagAppTheme.
 */
package com.example.tag_app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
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
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TboTripCreationScreen(modifier: Modifier = Modifier) {
    // The hosting activity's context, used both for the validation toasts and for starting the
    // next activity.
    val context = LocalContext.current
    // Captured once so that recomposition does not move the default. The same value seeds the
    // field and the picker, so the dialog first opens on the day the field already shows.
    val currentDate = remember { System.currentTimeMillis() }
    // The value is kept with plain remember, so it lives only as long as the composition and is
    // not restored when the activity is recreated.
    val selectedDate = remember { mutableStateOf<Long?>(currentDate) }

    // Переменные для тип рейса
    val tripType = remember { mutableStateOf<TripType?>(null) }

    // Переменные для управления DatePicker
    val showDatePicker = remember { mutableStateOf(false) }
    // The picker keeps its own selection, separate from selectedDate. Because it is remembered
    // outside the dialog, a day tapped and then cancelled is still highlighted when the dialog
    // reopens, while the field keeps the old date.
    val datePickerState = rememberDatePickerState(initialSelectedDateMillis = currentDate)

    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Заголовок
        Text(
            text = "Создание рейса",
            style = MaterialTheme.typography.headlineMedium,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Start,
            modifier = Modifier.padding(bottom = 32.dp)
        )

        // Поле выбора даты рейса
        val dateText = selectedDate.value?.let { date ->
            SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(Date(date))
        } ?: ""

        // The field ignores edits through a no-op onValueChange and readOnly. Its text is derived
        // from the millis as two-digit day, two-digit month and four-digit year joined by dots, or
        // is empty if the date is null.
        OutlinedTextField(
            value = dateText,
            onValueChange = { },
            readOnly = true,
            label = { Text("Дата рейса") },
            trailingIcon = {
                TextButton(onClick = { showDatePicker.value = true }) {
                    Text("Выбрать")
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 16.dp)
        )

        // Выбор тип рейса
        Text(
            text = "Тип рейса:",
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium,
            modifier = Modifier.padding(bottom = 8.dp)
        )

        // These two buttons act as a single-choice group. Both read tripType for their colours, so
        // setting it recomposes both, and only the chosen one turns blue with white text.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {

            // Selecting CONTRACTOR replaces any previous choice, and tapping it again leaves it
            // selected.
            Button(
                onClick = { tripType.value = TripType.CONTRACTOR },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(64.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = if (tripType.value == TripType.CONTRACTOR)
                        Color(0xFF2196F3) else MaterialTheme.colorScheme.surfaceVariant,
                    contentColor = if (tripType.value == TripType.CONTRACTOR)
                        Color.White else MaterialTheme.colorScheme.onSurfaceVariant
                )
            ) {
                Text("Подрядчик")
            }

            Button(
                onClick = { tripType.value = TripType.CUSTOMER },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(64.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = if (tripType.value == TripType.CUSTOMER)
                        Color(0xFF2196F3) else MaterialTheme.colorScheme.surfaceVariant,
                    contentColor = if (tripType.value == TripType.CUSTOMER)
                        Color.White else MaterialTheme.colorScheme.onSurfaceVariant
                )
            ) {
                Text("Заказчик")
            }
        }

        // Распределяем пространство
        Spacer(modifier = Modifier.weight(1f))

        // Date is checked before type, so when both are missing only the date toast appears. The
        // labelled return@Button leaves the click lambda without navigating.
        Button(
            onClick = {
                // Валидация
                if (selectedDate.value == null) {
                    Toast.makeText(context, "Выберите дату рейса", Toast.LENGTH_SHORT).show()
                    return@Button
                }
                if (tripType.value == null) {
                    Toast.makeText(context, "Выберите тип рейса", Toast.LENGTH_SHORT).show()
                    return@Button
                }

                // Переходим в TBO фотоактивность
                val intent = Intent(context, TboPhotoActivity::class.java).apply {
                    // The date is sent as Long millis under "trip_date" and the type as the enum
                    // constant's name under "trip_type". The receiving activity must read them
                    // with these keys and types. The non-null assertions rely on the checks above.
                    putExtra("trip_date", selectedDate.value!!)
                    putExtra("trip_type", tripType.value!!.name)
                }
                context.startActivity(intent)
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(50.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = Color(0xFF2196F3)
            )
        ) {
            Text("Продолжить")
        }
    }

    // DatePicker Dialog
    if (showDatePicker.value) {
        // Rendered only while showDatePicker is true. A back press or an outside tap goes through
        // onDismissRequest, which hides the dialog just like Cancel.
        DatePickerDialog(
            onDismissRequest = { showDatePicker.value = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        showDatePicker.value = false
                        datePickerState.selectedDateMillis?.let { selectedDate.value = it }
                    }
                ) {
                    Text("ОК")
                }
            },
            dismissButton = {
                TextButton(onClick = { showDatePicker.value = false }) {
                    Text("Отмена")
                }
            }
        ) {
            DatePicker(state = datePickerState)
        }
    }
}

/**
 * Renders the screen with default arguments in the IDE preview.
 */
@Preview(
    showBackground = true,
)
@Composable
fun TboTripCreationScreenPreview() {
    TagAppTheme {
        TboTripCreationScreen()
    }
}

/**
 * Sets the screen as content and reads no intent extras, so every launch starts from today's date
 * and no trip type.
 */
class TboTripCreationActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { TagAppTheme { TboTripCreationScreen() } }
    }
}
