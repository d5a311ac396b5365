package com.selvero.xyxpos.ordersystem.ui
