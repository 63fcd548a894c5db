package com.belnorex.fishing.ui.screens
