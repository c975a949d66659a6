package com.solvoto.app.ui.theme

import androidx.compose.ui.graphics.Color

// Dark enough for white text on them, and for them as text on a light background.
val StockBlue40 = Color(0xFF1565C0)
val StockAmber40 = Color(0xFFA15C00)
val StockError = Color(0xFFC62828)
val StockSuccess = Color(0xFF2E7D32)
val StockSteel = Color(0xFF455A64)
