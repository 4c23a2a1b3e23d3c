package com.belmevo.app.ui.home
